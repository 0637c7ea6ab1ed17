package eu.ixrifen.eu.ewkadesktop.services.impl.integration;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import eu.ixrifen.eu.ewkadesktop.helpers.CurrencyRateResolver;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.SkippedInvoiceLabel;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.CurrencyConversionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.OptimaXmlConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds an Optima purchase-VAT register XML by string concatenation. Invalid invoices are skipped
 * one by one, and if any are skipped the partial document is carried out in
 * PartialOptimaXmlExportException instead of being returned.
 */
public class OptimaXmlConverterImpl implements OptimaXmlConverter {

    private static final String OPTIMA_XML_VERSION = "2.00";
    private static final String BAZA_ZRD_ID = "ELFiK";
    private static final String DEFAULT_DEPARTMENT_ID = "1";

    private static final DateTimeFormatter DATE_FORMATTER
            = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private static final BigDecimal TOLERANCE
            = new BigDecimal("0.05");

    private static final Pattern POSTAL_CITY_PATTERN
            = Pattern.compile("^(\\d{2}-\\d{3})\\s+(.+)$");

    @Inject(optional = true)
    @Named("config.optima.departmentId")
    private String configuredDepartmentId;

    /**
     * Opcjonalny serwis kursow — gdy jest wstrzykniety, zagraniczne faktury
     * dostaja kurs z niego; gdy brak, fallback na kurs
     * zapamietany ({@link CurrencyRateResolver}).
     */
    @Inject(optional = true)
    private CurrencyConversionService currencyConversionService;

    /** Wstrzykiwanie serwisu kursów w testach (bez Guice). */
    void setCurrencyConversionService(CurrencyConversionService currencyConversionService) {
        this.currencyConversionService = currencyConversionService;
    }

    /**
     * Kurs do tagu KURS_WALUTY — TYLKO dla faktur zagranicznych (krajowe bez
     * kursu). Przy zagranicznej: najpierw kurs z CurrencyConversionService,
     * a gdy brak serwisu — fallback na kurs zapamietany.
     */
    private Optional<BigDecimal> kurs(FakturaDb faktura) {
        // Domestic invoices never get a rate, even when a conversion service is injected.
        if (!CurrencyRateResolver.isForeign(faktura)) {
            return Optional.empty();
        }
        if (currencyConversionService == null) {
            return CurrencyRateResolver.resolveStored(faktura);
        }
        try {
            // A missing rate is not fatal. The invoice is still exported with WALUTA but without
            // KURS_WALUTY.
            return Optional.of(currencyConversionService.rateFor(faktura));
        } catch (MissingExchangeRateException e) {
            // brak kursu: eksport bez KURS_WALUTY zamiast blokowac cala partie eksportu
            return Optional.empty();
        }
    }

    @Override
    public String convertToOptimaXml(FakturaDb faktura) {
        return convertToOptimaXml(Collections.singletonList(faktura));
    }

    @Override
    public String convertToOptimaXml(List<FakturaDb> faktury) {
        return convertToOptimaXml(faktury, null);
    }

    @Override
    public String convertToOptimaXml(List<FakturaDb> faktury, String departmentId) {
        StringBuilder sb = new StringBuilder();
        // Duplicate numbers abort the whole batch before any XML is built. The
        // IllegalArgumentException is thrown here, outside the per-invoice catch, so it is not
        // turned into a skipped entry.
        validateDuplicateInvoiceNumbers(faktury);
        String resolvedDepartmentId = resolveDepartmentId(departmentId);

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<ROOT>\n");
        sb.append("  <REJESTRY_ZAKUPU_VAT>\n");

        // pomin zla fakture zamiast zatruwac cala partie; reszta jest eksportowana
        List<String> skipped = new ArrayList<>();
        if (faktury != null && !faktury.isEmpty()) {
            for (FakturaDb faktura : faktury) {
                // Only IllegalArgumentException is caught, so any other runtime failure still
                // aborts the whole export.
                try {
                    // Validation runs first inside appendInvoiceToXml, but a required-tag failure
                    // later on leaves a half-written record in sb, because the builder is not
                    // rolled back.
                    appendInvoiceToXml(sb, faktura, resolvedDepartmentId);
                } catch (IllegalArgumentException e) {
                    skipped.add(SkippedInvoiceLabel.of(faktura, e));
                }
            }
        }

        sb.append("  </REJESTRY_ZAKUPU_VAT>\n");
        sb.append("</ROOT>");
        String content = sb.toString();
        if (!skipped.isEmpty()) {
            // Every entry of a non-null list counts, including null invoices, which land in
            // skipped. For example, 5 invoices with 2 skipped gives succeeded = 3.
            int succeeded = (faktury != null ? faktury.size() : 0) - skipped.size();
            // This is thrown only after the closing tags are appended, so the content inside is
            // still well-formed XML holding the exported invoices.
            throw new PartialOptimaXmlExportException(succeeded, skipped, content);
        }
        return content;
    }

    private void appendInvoiceToXml(StringBuilder sb, FakturaDb faktura, String departmentId) {
        validateInvoiceForOptimaImport(faktura);

        sb.append("    <REJESTR_ZAKUPU_VAT>\n");
        sb.append("      <WERSJA>").append(OPTIMA_XML_VERSION).append("</WERSJA>\n");
        sb.append("      <BAZA_ZRD_ID>").append(BAZA_ZRD_ID).append("</BAZA_ZRD_ID>\n");
        sb.append("      <IDENTYFIKATOR_DZIALU>")
                .append(escapeXml(departmentId))
                .append("</IDENTYFIKATOR_DZIALU>\n");
        sb.append("      <MODUL>ZAKUP</MODUL>\n");
        sb.append("      <TYP_DOKUMENTU>").append(determineDocumentType(faktura)).append("</TYP_DOKUMENTU>\n");
        appendRequiredTag(sb, "NUMER", faktura.getNumerFaktury());
        appendRequiredTag(sb, "DATA_WYSTAWIENIA", formatDateOrThrow(faktura.getDataWystawienia(), "DATA_WYSTAWIENIA"));
        appendOptionalTag(sb, "DATA_SPRZEDAZY", formatDate(faktura.getDataSprzedazy()));
        appendOptionalTag(sb, "DATA_WPLYWU", resolveDataWplywu(faktura));
        appendOptionalTag(sb, "TERMIN", formatDate(faktura.getTerminPlatnosci()));
        sb.append("      <FORMA_PLATNOSCI>").append(mapPaymentForm(faktura.getFormaPlatnosci())).append("</FORMA_PLATNOSCI>\n");

        appendPodmiot(sb, faktura);

        // When the currency code is blank, PLN is assumed.
        String waluta = hasText(faktura.getKodWaluty()) ? faktura.getKodWaluty() : "PLN";
        sb.append("      <WALUTA>").append(escapeXml(waluta)).append("</WALUTA>\n");
        kurs(faktura)
                .ifPresent(kurs -> sb.append("      <KURS_WALUTY>")
                .append(formatRate(kurs))
                .append("</KURS_WALUTY>\n"));

        sb.append("      <POZYCJE>\n");
        mapVatRatesToPositions(sb, faktura);
        sb.append("      </POZYCJE>\n");

        appendControlSums(sb, faktura);
        appendOpisWithKsef(sb, faktura);

        if (faktura.isMpp()) {
            sb.append("      <MPP>TAK</MPP>\n");
        }
        if (faktura.isMetodaKasowa()) {
            sb.append("      <METODA_KASOWA>TAK</METODA_KASOWA>\n");
        }

        sb.append("    </REJESTR_ZAKUPU_VAT>\n");
    }

    private void appendPodmiot(StringBuilder sb, FakturaDb faktura) {
        sb.append("      <PODMIOT>\n");
        sb.append("        <TYP_PODMIOTU>kontrahent</TYP_PODMIOTU>\n");
        String nip = normalizeNip(faktura.getSprzedawcaNip());
        // NIP tylko z cyfr; pusty po normalizacji jest pomijany
        if (hasText(nip)) {
            sb.append("        <NIP>").append(escapeXml(nip)).append("</NIP>\n");
        }
        appendRequiredTag(sb, "NAZWA1", faktura.getSprzedawcaNazwa(), "        ");

        if (hasText(faktura.getSprzedawcaAdresL1())) {
            sb.append("        <ULICA>").append(escapeXml(faktura.getSprzedawcaAdresL1())).append("</ULICA>\n");
        }
        if (hasText(faktura.getSprzedawcaAdresL2())) {
            // Only the exact form "dd-ddd city" is split into postal code and city. Anything else
            // goes wholly into MIASTO.
            PostalCity postalCity = splitPostalCity(faktura.getSprzedawcaAdresL2());
            appendOptionalTag(sb, "KOD_POCZTOWY", postalCity.postalCode(), "        ");
            appendOptionalTag(sb, "MIASTO", postalCity.city(), "        ");
        }
        if (hasText(faktura.getSprzedawcaAdresKodKraju())) {
            sb.append("        <KRAJ>").append(escapeXml(faktura.getSprzedawcaAdresKodKraju()))
                    .append("</KRAJ>\n");
        }
        if (hasText(faktura.getSprzedawcaEmail())) {
            sb.append("        <EMAIL>").append(escapeXml(faktura.getSprzedawcaEmail()))
                    .append("</EMAIL>\n");
        }

        sb.append("      </PODMIOT>\n");
    }

    private void mapVatRatesToPositions(StringBuilder sb, FakturaDb fa) {
        // Domestic 0%, export and WDT net amounts are merged into a single "0" position.
        BigDecimal nettoZeroRate = nvl(fa.getNetto0Kraj())
                .add(nvl(fa.getNettoEksport()))
                .add(nvl(fa.getNettoWdt()));

        appendVatEntryIfNonZero(sb, "23", fa.getNetto23(), fa.getVat23());
        appendVatEntryIfNonZero(sb, "8", fa.getNetto8(), fa.getVat8());
        appendVatEntryIfNonZero(sb, "5", fa.getNetto5(), fa.getVat5());
        // The taxi amounts are reported under rate "4".
        appendVatEntryIfNonZero(sb, "4", fa.getNettoTaxi(), fa.getVatTaxi());
        appendVatEntryIfNonZero(sb, "MARZA", fa.getNettoMarza(), fa.getVatMarza());
        // The ZW, 0, NP and OO positions always carry zero VAT.
        appendVatEntryIfNonZero(sb, "ZW", fa.getNettoZw(), BigDecimal.ZERO);
        appendVatEntryIfNonZero(sb, "0", nettoZeroRate, BigDecimal.ZERO);
        appendVatEntryIfNonZero(sb, "NP", fa.getNettoNp(), BigDecimal.ZERO);
        appendVatEntryIfNonZero(sb, "OO", fa.getNettoOo(), BigDecimal.ZERO);
    }

    private void appendVatEntryIfNonZero(StringBuilder sb, String stawka, BigDecimal netto, BigDecimal vat) {
        if (hasNonZero(netto) || hasNonZero(vat)) {
            appendVatEntry(sb, stawka, netto, vat);
        }
    }

    private void appendVatEntry(StringBuilder sb, String stawka, BigDecimal netto, BigDecimal vat) {
        sb.append("        <POZYCJA>\n");
        sb.append("          <STAWKA>").append(stawka).append("</STAWKA>\n");
        sb.append("          <NETTO>").append(formatDecimal(netto)).append("</NETTO>\n");
        sb.append("          <VAT>").append(formatDecimal(vat)).append("</VAT>\n");
        sb.append("        </POZYCJA>\n");
    }

    private void appendControlSums(StringBuilder sb, FakturaDb fa) {
        // The control sums are recomputed from the rate fields, not taken from the stored totals.
        // Validation has already checked that they agree within TOLERANCE.
        BigDecimal sumaNetto = calculateLineNetto(fa);
        BigDecimal sumaVat = calculateLineVat(fa);
        BigDecimal sumaBrutto = sumaNetto.add(sumaVat);

        sb.append("      <SUMA_NETTO>").append(formatDecimal(sumaNetto)).append("</SUMA_NETTO>\n");
        sb.append("      <SUMA_VAT>").append(formatDecimal(sumaVat)).append("</SUMA_VAT>\n");
        sb.append("      <SUMA_BRUTTO>").append(formatDecimal(sumaBrutto)).append("</SUMA_BRUTTO>\n");
    }

    private void appendOpisWithKsef(StringBuilder sb, FakturaDb faktura) {
        String ksefReference = faktura.getNumerKSeF();
        String ksefHash = faktura.getChecksum();

        if (!hasText(ksefReference) && !hasText(ksefHash)) {
            return;
        }

        // The marker is written whenever at least one of the two values is present, and the
        // missing one becomes "-". For example, reference "X" with no hash gives "KSeF: X |
        // KSeF_HASH: -".
        String opis = "KSeF: " + defaultIfBlank(ksefReference, "-")
                + " | KSeF_HASH: " + defaultIfBlank(ksefHash, "-");

        appendOptionalTag(sb, "OPIS", opis);
    }

    private String determineDocumentType(FakturaDb fa) {
        // A correction is recognised only when the corrected number is non-empty. Whitespace alone
        // still counts as a correction here, unlike hasText.
        if (fa.getNumerFakturyKorygowanej() != null && !fa.getNumerFakturyKorygowanej().isEmpty()) {
            return "Korekta";
        }
        return "Faktura";
    }

    private String mapPaymentForm(int formaPlatnosci) {
        // Codes 2, 6 and every unknown code all map to a bank transfer. The result is then
        // upper-cased, so "gotówka" becomes "GOTÓWKA".
        String paymentForm = switch (formaPlatnosci) {
            case 1 ->
                "gotówka";
            case 2 ->
                "przelew";
            case 3 ->
                "karta";
            case 4 ->
                "pobranie";
            case 6 ->
                "przelew";
            default ->
                "przelew";
        };
        final String value = paymentForm;
        
        return value.toUpperCase(Locale.ROOT);
    }

    private String formatDate(LocalDate date) {
        return Optional.ofNullable(date)
                .map(d -> d.format(DATE_FORMATTER))
                .orElse("");
    }

    private String formatDecimal(BigDecimal val) {
        // Amounts are rounded half-up to 2 places, and null is written as 0.00. For example,
        // 12.345 becomes "12.35".
        return nvl(val).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private String formatRate(BigDecimal rate) {
        // Trailing zeros are dropped. For example, 4.2500 becomes "4.25", and plain string form
        // avoids exponent notation.
        return rate.stripTrailingZeros().toPlainString();
    }

    private String escapeXml(String input) {
        if (input == null) {
            return "";
        }
        // The ampersand must be replaced first, or the entities produced by the later replacements
        // would be escaped again.
        return input.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private void validateDuplicateInvoiceNumbers(List<FakturaDb> faktury) {
        if (faktury == null || faktury.isEmpty()) {
            return;
        }
        Set<String> seen = new HashSet<>();
        List<String> duplicates = new ArrayList<>();
        for (FakturaDb faktura : faktury) {
            // Null or unnumbered invoices are ignored here and rejected later, one invoice at a
            // time.
            if (faktura == null || !hasText(faktura.getNumerFaktury())) {
                continue;
            }
            // Numbers are compared after trimming, so "A1" and " A1 " count as duplicates. Case is
            // not ignored.
            String number = faktura.getNumerFaktury().trim();
            if (!seen.add(number)) {
                duplicates.add(number);
            }
        }
        if (!duplicates.isEmpty()) {
            throw new IllegalArgumentException("Duplikaty numerów faktur w eksporcie: " + String.join(", ", duplicates));
        }
    }

    private void validateInvoiceForOptimaImport(FakturaDb faktura) {
        if (faktura == null) {
            throw new IllegalArgumentException("Faktura nie może być nullem.");
        }
        if (!hasText(faktura.getNumerFaktury())) {
            throw new IllegalArgumentException("Brak numeru faktury (P_2).");
        }
        if (faktura.getDataWystawienia() == null) {
            throw new IllegalArgumentException("Brak daty wystawienia (P_1) dla faktury " + faktura.getNumerFaktury() + ".");
        }
        if (!hasText(faktura.getSprzedawcaNazwa())) {
            throw new IllegalArgumentException("Brak nazwy kontrahenta (sprzedawcy) dla faktury " + faktura.getNumerFaktury() + ".");
        }
        if (!hasText(normalizeNip(faktura.getSprzedawcaNip()))) {
            throw new IllegalArgumentException("Brak NIP kontrahenta (sprzedawcy) dla faktury " + faktura.getNumerFaktury() + ".");
        }

        String rodzaj = faktura.getRodzajFaktury();
        // Corrections and "ROZ" documents may have no VAT positions at all. Every other type needs
        // at least one non-zero amount.
        if (!hasAnyVatPosition(faktura)
                && !InvoiceTypeHelper.isCorrection(rodzaj)
                && !"ROZ".equals(rodzaj)) {
            throw new IllegalArgumentException("Brak pozycji VAT (P_13/P_14) dla faktury " + faktura.getNumerFaktury() + ".");
        }

        BigDecimal lineNetto = calculateLineNetto(faktura);
        // The check only runs when a stored total exists. A difference greater than 0.05 is
        // rejected. For example, lines of 100.00 against a total of 100.06 fail, while 100.05
        // passes.
        if (faktura.getSumaNetto() != null
                && lineNetto.subtract(faktura.getSumaNetto()).abs().compareTo(TOLERANCE) > 0) {
            // diagnostyka: pozycje z kwota netto, ale bez stawki VAT
            long bezStawki = countPositionsWithoutRate(faktura);
            throw new IllegalArgumentException(
                    "Niezgodność sumy netto dla faktury " + faktura.getNumerFaktury()
                    + ": suma pozycji=" + formatDecimal(lineNetto)
                    + ", sumaNetto=" + formatDecimal(faktura.getSumaNetto())
                    + (bezStawki > 0
                            ? " — " + bezStawki + " pozycji z kwotą nie ma stawki VAT; uzupełnij stawkę na fakturze."
                            : "."));
        }

        // KwotaOgol takes priority, and DoZaplaty is used only when it is null. When both are
        // null, the gross check is skipped.
        BigDecimal expectedBrutto = firstNonNull(faktura.getKwotaOgol(), faktura.getDoZaplaty());
        if (expectedBrutto != null) {
            BigDecimal lineVat = calculateLineVat(faktura);
            BigDecimal lineBrutto = lineNetto.add(lineVat);
            if (lineBrutto.subtract(expectedBrutto).abs().compareTo(TOLERANCE) > 0) {
                throw new IllegalArgumentException(
                        "Niezgodność sum netto/VAT/brutto dla faktury " + faktura.getNumerFaktury()
                        + ": netto+VAT=" + formatDecimal(lineBrutto)
                        + ", brutto(P_15/DoZaplaty)=" + formatDecimal(expectedBrutto) + ".");
            }
        }
    }

    private boolean hasAnyVatPosition(FakturaDb faktura) {
        return hasNonZero(faktura.getNetto23())
                || hasNonZero(faktura.getVat23())
                || hasNonZero(faktura.getNetto8())
                || hasNonZero(faktura.getVat8())
                || hasNonZero(faktura.getNetto5())
                || hasNonZero(faktura.getVat5())
                || hasNonZero(faktura.getNettoTaxi())
                || hasNonZero(faktura.getVatTaxi())
                || hasNonZero(faktura.getNettoMarza())
                || hasNonZero(faktura.getVatMarza())
                || hasNonZero(faktura.getNettoZw())
                || hasNonZero(faktura.getNettoNp())
                || hasNonZero(faktura.getNettoOo())
                || hasNonZero(faktura.getNetto0Kraj())
                || hasNonZero(faktura.getNettoWdt())
                || hasNonZero(faktura.getNettoEksport());
    }

    private BigDecimal calculateLineNetto(FakturaDb fa) {
        return nvl(fa.getNetto23())
                .add(nvl(fa.getNetto8()))
                .add(nvl(fa.getNetto5()))
                .add(nvl(fa.getNettoTaxi()))
                .add(nvl(fa.getNettoMarza()))
                .add(nvl(fa.getNettoZw()))
                .add(nvl(fa.getNettoNp()))
                .add(nvl(fa.getNettoOo()))
                .add(nvl(fa.getNetto0Kraj()))
                .add(nvl(fa.getNettoWdt()))
                .add(nvl(fa.getNettoEksport()));
    }

    /**
     * Only the rates that carry tax contribute VAT. The ZW, 0, NP and OO positions add nothing.
     */
    private BigDecimal calculateLineVat(FakturaDb fa) {
        return nvl(fa.getVat23())
                .add(nvl(fa.getVat8()))
                .add(nvl(fa.getVat5()))
                .add(nvl(fa.getVatTaxi()))
                .add(nvl(fa.getVatMarza()));
    }

    private String resolveDataWplywu(FakturaDb faktura) {
        // The metadata value is tried first as an ISO date, then as an ISO date-time. If it is
        // unparseable or missing, the issue date is used.
        if (faktura.getMetadata() != null && hasText(faktura.getMetadata().get("dataWplywu"))) {
            String raw = faktura.getMetadata().get("dataWplywu").trim();
            try {
                return LocalDate.parse(raw).format(DATE_FORMATTER);
            } catch (DateTimeParseException ignored) {
                try {
                    return LocalDateTime.parse(raw).toLocalDate().format(DATE_FORMATTER);
                } catch (DateTimeParseException ignored2) {
                    // fallback to issue date
                }
            }
        }
        return formatDate(faktura.getDataWystawienia());
    }

    private String normalizeNip(String nip) {
        if (nip == null) {
            return null;
        }
        // Every non-digit is stripped. For example, "PL 123-456-32-18" becomes "1234563218", and a
        // value with no digits becomes null.
        String normalized = nip.replaceAll("[^0-9]", "");
        return normalized.isBlank() ? null : normalized;
    }

    private String formatDateOrThrow(LocalDate date, String fieldName) {
        if (date == null) {
            throw new IllegalArgumentException("Brak wymaganej daty: " + fieldName + ".");
        }
        return date.format(DATE_FORMATTER);
    }

    private boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private BigDecimal nvl(BigDecimal value) {
        return value != null ? value : BigDecimal.ZERO;
    }

    /** Liczy pozycje, ktore niosa kwote netto, ale nie maja stawki VAT (diagnostyka sumy netto). */
    private long countPositionsWithoutRate(FakturaDb faktura) {
        if (faktura.getPozycje() == null) {
            return 0;
        }
        return faktura.getPozycje().stream()
                .filter(p -> p != null)
                .filter(p -> !hasText(p.getStawkaVat()))
                .filter(p -> hasNonZero(p.getWartoscNetto()))
                .count();
    }

    private boolean hasNonZero(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) != 0;
    }

    private BigDecimal firstNonNull(BigDecimal first, BigDecimal second) {
        return first != null ? first : second;
    }

    private void appendRequiredTag(StringBuilder sb, String tag, String value) {
        appendRequiredTag(sb, tag, value, "      ");
    }

    private void appendRequiredTag(StringBuilder sb, String tag, String value, String indent) {
        if (!hasText(value)) {
            throw new IllegalArgumentException("Brak wymaganego pola: " + tag + ".");
        }
        sb.append(indent)
                .append("<").append(tag).append(">")
                .append(escapeXml(value))
                .append("</").append(tag).append(">\n");
    }

    private void appendOptionalTag(StringBuilder sb, String tag, String value) {
        appendOptionalTag(sb, tag, value, "      ");
    }

    private void appendOptionalTag(StringBuilder sb, String tag, String value, String indent) {
        if (!hasText(value)) {
            return;
        }
        sb.append(indent)
                .append("<").append(tag).append(">")
                .append(escapeXml(value))
                .append("</").append(tag).append(">\n");
    }

    private String defaultIfBlank(String value, String fallback) {
        return hasText(value) ? value.trim() : fallback;
    }

    private PostalCity splitPostalCity(String rawAddressLine2) {
        if (!hasText(rawAddressLine2)) {
            return new PostalCity("", "");
        }

        Matcher matcher = POSTAL_CITY_PATTERN.matcher(rawAddressLine2.trim());
        if (matcher.matches()) {
            return new PostalCity(matcher.group(1), matcher.group(2));
        }
        return new PostalCity("", rawAddressLine2.trim());
    }

    private String resolveDepartmentId(String requestedDepartmentId) {
        if (hasText(requestedDepartmentId)) {
            return requestedDepartmentId.trim();
        }
        // The department is resolved in this order: the explicit argument, then the configured
        // value, then "1". Blank values are passed over.
        return hasText(configuredDepartmentId) ? configuredDepartmentId.trim() : DEFAULT_DEPARTMENT_ID;
    }

    private record PostalCity(String postalCode, String city) {

    }

}
