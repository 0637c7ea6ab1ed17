/*
 * Holds the outcome of processing one UPO file as a status plus file name, KSeF number, invoice
 * number and reason. The factory methods fix the status and build the reason, so callers never
 * assemble it themselves.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

public record UpoImportResult(
        Status status,
        String fileName,
        String numerKsef,
        String numerFaktury,
        String reason
) {
    public enum Status {
        ATTACHED,
        NO_MATCH,
        ALREADY_HAS_UPO,
        REJECTED_XSD,
        ERROR
    }

    public static UpoImportResult attached(String fileName, String numerKsef, String numerFaktury) {
        return new UpoImportResult(Status.ATTACHED, fileName, numerKsef, numerFaktury, "");
    }

    /**
     * The reason embeds numerKsef as given, so a null number appears in the text as the word null.
     */
    public static UpoImportResult noMatch(String fileName, String numerKsef, String numerFaktury) {
        return new UpoImportResult(Status.NO_MATCH, fileName, numerKsef, numerFaktury,
                "Brak faktury o numerze KSeF " + numerKsef + " w bieżącym kontekście.");
    }

    public static UpoImportResult alreadyHasUpo(String fileName, String numerKsef, String numerFaktury) {
        return new UpoImportResult(Status.ALREADY_HAS_UPO, fileName, numerKsef, numerFaktury,
                "Faktura ma już zapisane UPO — pominięto.");
    }

    /**
     * Failure results set both numbers to null, while the other factories keep the numbers passed
     * in.
     */
    public static UpoImportResult rejectedXsd(String fileName, String reason) {
        return new UpoImportResult(Status.REJECTED_XSD, fileName, null, null, reason);
    }

    public static UpoImportResult error(String fileName, String reason) {
        return new UpoImportResult(Status.ERROR, fileName, null, null, reason);
    }
}
