/*
 * Unchecked exception for a foreign-currency invoice with no exchange rate; the constructor builds
 * the whole message once, from the invoice number, currency code, rate date and reason, and keeps
 * the first three for callers to read through the getters.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.integration;

import java.time.LocalDate;

/**
 * Czytelny błąd zgłaszany, gdy faktura walutowa nie ma kursu waluty.
 *
 * Komunikat podaje numer faktury, walutę, datę kursu i powód (jeśli są znane)
 * oraz mówi, jak uzupełnić brakujący kurs.
 */
public class MissingExchangeRateException extends RuntimeException {

    private final String numerFaktury;
    private final String kodWaluty;
    private final LocalDate dataKursu;

    /**
     * The reason is not stored as a field, so callers can only see it inside getMessage().
     */
    public MissingExchangeRateException(String numerFaktury, String kodWaluty, LocalDate dataKursu, String powod) {
        super(buildMessage(numerFaktury, kodWaluty, dataKursu, powod));
        this.numerFaktury = numerFaktury;
        this.kodWaluty    = kodWaluty;
        this.dataKursu    = dataKursu;
    }

    public String getNumerFaktury() { return numerFaktury; }
    public String getKodWaluty()    { return kodWaluty; }
    public LocalDate getDataKursu() { return dataKursu; }

    private static String buildMessage(String numerFaktury, String kodWaluty, LocalDate dataKursu, String powod) {
        // A null or blank invoice number prints as "(bez numeru)", while a null currency code
        // prints as "null"; the date and reason are appended only when present.
        StringBuilder sb = new StringBuilder("Brak kursu waluty dla faktury ")
                .append(numerFaktury == null || numerFaktury.isBlank() ? "(bez numeru)" : numerFaktury)
                .append(" — waluta ").append(kodWaluty);
        if (dataKursu != null) sb.append(", kurs na dzień ").append(dataKursu);
        if (powod != null && !powod.isBlank()) sb.append(". ").append(powod);
        sb.append(" Uzupełnij kurs na fakturze (pole „Kurs waluty\") albo popraw dokument w KSeF i zaimportuj ponownie.");
        return sb.toString();
    }
}
