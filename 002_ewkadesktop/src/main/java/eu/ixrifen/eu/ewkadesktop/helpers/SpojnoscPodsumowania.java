package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.model.InvoicePreviewLanguage;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/** Sygnalizacja spójności faktury — P_15 vs suma podstaw i podatku z podsumowania. */
public final class SpojnoscPodsumowania {

    /** Porównanie P_15 vs suma z podsumowania — bez wpływu zaokrągleń kwot w fakturze. */
    static final BigDecimal TOLERANCJA = new BigDecimal("0.05");

    /**
     * Only these invoice kinds are checked; any other kind, or a null kind, gets no note.
     */
    private static final Set<String> OBJETE = Set.of("VAT", "UPR", "ZAL", "KOR", "KOR_ZAL");

    private SpojnoscPodsumowania() {}

    /** Treść uwagi w dwóch językach — wybór zgodnie z językiem podglądu. */
    public record Uwaga(String pl, String en) {
        public String tekst(InvoicePreviewLanguage jezyk) {
            return jezyk == InvoicePreviewLanguage.EN ? en : pl;
        }
    }

    /**
     * Ocena spójności z uwzględnieniem rodzaju faktury: przy korekcie P_15 to różnica, przy
     * zaliczkowej — kwota zapłaty; faktura bez żadnej podstawy w podsumowaniu albo bez znanej
     * kwoty P_15 nie dostaje uwagi.
     */
    public static Optional<Uwaga> ocen(FakturaDb faktura) {
        // The order matters: the null checks come first, because maPodstawyWPodsumowaniu reads the
        // invoice's fields without a null guard.
        if (faktura == null || faktura.getRodzajFaktury() == null
                || !OBJETE.contains(faktura.getRodzajFaktury())
                || !maPodstawyWPodsumowaniu(faktura)
                || !znanaKwotaOgol(faktura)) {
            return Optional.empty();
        }
        BigDecimal p15 = faktura.getKwotaOgol();
        BigDecimal suma = HeaderRateBuckets.sumaBrutto(faktura);
        // A difference of at most 0.05 counts as consistent; for example, P_15 100.00 against a
        // sum of 100.04 gives no note, but 100.06 does.
        if (suma.subtract(p15).abs().compareTo(TOLERANCJA) <= 0) {
            return Optional.empty();
        }
        // The currency code is added to both amounts, so both language variants show the same
        // code.
        String waluta = waluta(faktura);
        return Optional.of(new Uwaga(
                tekstPl(faktura.getRodzajFaktury(),
                        InvoicePriceHelper.formatMoneyPl(p15) + " " + waluta,
                        InvoicePriceHelper.formatMoneyPl(suma) + " " + waluta),
                tekstEn(faktura.getRodzajFaktury(),
                        kwotaEn(p15) + " " + waluta, kwotaEn(suma) + " " + waluta)));
    }

    /**
     * Czy faktura ma w podsumowaniu jakąkolwiek podstawę. Gdy zapisano kubełki źródłowe,
     * liczy się obecność dowolnego {@code P_13_*}; w przeciwnym razie niezerowa kwota netto.
     */
    public static boolean maPodstawyWPodsumowaniu(FakturaDb faktura) {
        if (faktura.getKubelkiZrodla() != null) {
            // When source buckets are stored, only the presence of a P_13_ key counts, so an
            // invoice whose bases are all zero still qualifies.
            return MapperCommons.kubelkiZrodla(faktura).stream()
                    .anyMatch(klucz -> klucz.startsWith("P_13_"));
        }
        // Without buckets, a base exists when any of these amounts is non-null and non-zero; all
        // null or all zero means no base.
        return Stream.of(faktura.getNetto23(), faktura.getNetto8(),
                        faktura.getNetto5(), faktura.getNettoTaxi(),
                        faktura.getNettoMarza(),
                        faktura.getNetto0Kraj(), faktura.getNettoWdt(),
                        faktura.getNettoEksport(), faktura.getNettoZw(),
                        faktura.getNettoNp(), faktura.getNettoNp2(), faktura.getNettoOo(),
                        faktura.getSumaBruttoMarza())
                .anyMatch(kwota -> kwota != null && kwota.signum() != 0);
    }

    /**
     * P_15 jest znane, gdy istnieje i jest niezerowe albo gdy zerowe P_15 pochodzi
     * z kubełków źródłowych.
     */
    private static boolean znanaKwotaOgol(FakturaDb faktura) {
        BigDecimal p15 = faktura.getKwotaOgol();
        if (p15 == null) {
            return false;
        }
        // A non-zero P_15 is accepted without looking at the buckets.
        if (p15.signum() != 0) {
            return true;
        }
        // A zero P_15 counts only when it comes from the source buckets, so a zero that was never
        // filled in does not raise a note.
        return MapperCommons.kubelkiZrodla(faktura).contains("P_15");
    }

    private static String waluta(FakturaDb faktura) {
        String kod = faktura.getKodWaluty();
        // An empty or blank code falls back to PLN; otherwise the code is trimmed and upper-cased,
        // so " eur" becomes "EUR".
        return (kod == null || kod.isBlank()) ? "PLN" : kod.trim().toUpperCase(Locale.ROOT);
    }

    /** Kwota w konwencji EN (kropka jako separator dziesiętny). */
    private static String kwotaEn(BigDecimal kwota) {
        // Locale.US symbols give a comma for thousands and a dot for decimals; for example, 1234.5
        // is shown as 1,234.50.
        DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(kwota);
    }

    /** Komunikaty PL — w wariancie KOR oba elementy to różnice, nie kwoty faktury. */
    private static String tekstPl(String rodzaj, String p15, String suma) {
        // Any kind not listed here, such as VAT or UPR, gets the general total-amount message.
        return switch (rodzaj) {
            case "ZAL" -> "Kwota zapłaty (P_15) " + p15 + " nie odpowiada sumie podstawy i podatku"
                    + " z podsumowania (" + suma + "). W fakturze zaliczkowej P_15 to kwota"
                    + " otrzymanej zapłaty. Zweryfikuj dokument z wystawcą.";
            case "KOR_ZAL" -> "Różnica kwoty zapłaty (P_15) " + p15 + " nie odpowiada sumie"
                    + " różnic podstawy i podatku z podsumowania (" + suma + "). Zweryfikuj"
                    + " dokument z wystawcą.";
            case "KOR" -> "Kwota korekty (P_15) " + p15 + " nie odpowiada sumie różnic podstaw"
                    + " i podatku z podsumowania (" + suma + "). Zweryfikuj dokument z"
                    + " wystawcą.";
            default -> "Kwota należności ogółem (P_15) " + p15 + " nie odpowiada sumie podstaw"
                    + " i podatku z podsumowania (" + suma + "). Zweryfikuj dokument z"
                    + " wystawcą.";
        };
    }

    /** Komunikaty EN — odpowiedniki komunikatów PL. */
    private static String tekstEn(String rodzaj, String p15, String suma) {
        // The cases must stay in step with tekstPl so that both languages describe the same
        // situation.
        return switch (rodzaj) {
            case "ZAL" -> "The payment amount (P_15) " + p15 + " does not match the sum of the"
                    + " net amount and VAT in the summary (" + suma + "). In an advance invoice,"
                    + " P_15 is the payment received. Check the document with the issuer.";
            case "KOR_ZAL" -> "The change in the payment amount (P_15) " + p15 + " does not"
                    + " match the sum of the net amount and VAT differences in the summary ("
                    + suma + "). Check the document with the issuer.";
            case "KOR" -> "The correction amount (P_15) " + p15 + " does not match the sum of"
                    + " the net amount and VAT differences in the summary (" + suma + "). Check"
                    + " the document with the issuer.";
            default -> "The total amount due (P_15) " + p15 + " does not match the sum of the"
                    + " net amounts and VAT in the summary (" + suma + "). Check the document"
                    + " with the issuer.";
        };
    }
}
