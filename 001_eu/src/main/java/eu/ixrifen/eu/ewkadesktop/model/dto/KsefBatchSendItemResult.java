/*
 * Reports one invoice's outcome in a send: one of four Stan values, plus an optional ksefNumber,
 * error code and message. Each factory method sets the fields that match its state. The three
 * predicates classify the state so that results can be counted.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

public record KsefBatchSendItemResult(
        long fakturaId,
        String numerFaktury,
        Stan stan,
        String ksefNumber,
        Integer errorCode,
        String errorMessage) {

    /**
     * success covers WYSLANA and pending covers W_PRZETWARZANIU. canRetry covers the other two
     * values together.
     */
    public enum Stan {

        WYSLANA,

        W_PRZETWARZANIU,

        ODRZUCONA,

        NIEWYSLANA
    }

    public boolean success() {
        return stan == Stan.WYSLANA;
    }

    public boolean pending() {
        return stan == Stan.W_PRZETWARZANIU;
    }

    /**
     * ODRZUCONA and NIEWYSLANA both give true, so rejected items and unsent items count as
     * retryable alike.
     */
    public boolean canRetry() {
        return stan == Stan.ODRZUCONA || stan == Stan.NIEWYSLANA;
    }

    public static KsefBatchSendItemResult success(long fakturaId, String numerFaktury, String ksefNumber) {
        return new KsefBatchSendItemResult(fakturaId, numerFaktury, Stan.WYSLANA, ksefNumber, null, null);
    }

    public static KsefBatchSendItemResult failure(long fakturaId, String numerFaktury, Integer errorCode, String errorMessage) {
        return new KsefBatchSendItemResult(fakturaId, numerFaktury, Stan.ODRZUCONA, null, errorCode, errorMessage);
    }

    /**
     * Keeps the error code and the message, but the state marks the item as still in progress.
     * ksefNumber is null.
     */
    public static KsefBatchSendItemResult pending(long fakturaId, String numerFaktury, Integer errorCode, String komunikat) {
        return new KsefBatchSendItemResult(fakturaId, numerFaktury, Stan.W_PRZETWARZANIU, null, errorCode, komunikat);
    }

    /**
     * The reason is stored in errorMessage, and there is no error code.
     */
    public static KsefBatchSendItemResult notSent(long fakturaId, String numerFaktury, String powod) {
        return new KsefBatchSendItemResult(fakturaId, numerFaktury, Stan.NIEWYSLANA, null, null, powod);
    }
}
