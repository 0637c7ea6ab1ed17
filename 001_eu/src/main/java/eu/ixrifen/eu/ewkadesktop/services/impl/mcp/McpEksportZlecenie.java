/*
 * Holds one MCP invoice-export order and maps the codes clients send to enum values. Each Regula
 * pairs a code with an ExportPeriodBasis, and each Format pairs a code with a file-name prefix.
 * zKodu parses a code and kody lists the accepted codes. nazwaPliku derives the ZIP name from the
 * format and date range.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import eu.ixrifen.eu.ewkadesktop.enums.ExportPeriodBasis;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/// Zlecenie eksportu faktur przez MCP: kontekst, zakres dat, reguła daty i format paczki.
record McpEksportZlecenie(String kontekst, LocalDate dataOd, LocalDate dataDo, Regula regula, Format format,
                          boolean uwzglednijNiewystawione) {

    /// Reguła daty zakresu eksportu z odpowiednikiem w [ExportPeriodBasis].
    enum Regula {
        WYSTAWIENIA("wystawienia", ExportPeriodBasis.ISSUE_DATE),
        SPRZEDAZY("sprzedazy", ExportPeriodBasis.SALE_DATE),
        WYSTAWIENIA_LUB_SPRZEDAZY("wystawienia_lub_sprzedazy", ExportPeriodBasis.ISSUE_OR_SALE_DATE);

        private final String kod;
        private final ExportPeriodBasis basis;

        Regula(String kod, ExportPeriodBasis basis) {
            this.kod = kod;
            this.basis = basis;
        }

        String kod() {
            return kod;
        }

        /// Odpowiadająca reguła okresu eksportu.
        ExportPeriodBasis basis() {
            return basis;
        }

        /**
         * This is an exact, case-sensitive match on kod; an unknown or null code gives an empty
         * Optional.
         */
        static Optional<Regula> zKodu(String kod) {
            return Arrays.stream(values()).filter(r -> r.kod.equals(kod)).findFirst();
        }

        /**
         * Codes come in declaration order: wystawienia, sprzedazy, wystawienia_lub_sprzedazy.
         */
        static List<String> kody() {
            return Arrays.stream(values()).map(Regula::kod).toList();
        }
    }

    /// Format paczki; `prefiks` zaczyna nazwę pliku ZIP.
    enum Format {
        PDF_ZIP("pdf_zip", "faktury_pdf"),
        XML_FA3_ZIP("xml_fa3_zip", "faktury_xml");

        private final String kod;
        private final String prefiks;

        Format(String kod, String prefiks) {
            this.kod = kod;
            this.prefiks = prefiks;
        }

        String kod() {
            return kod;
        }

        static Optional<Format> zKodu(String kod) {
            return Arrays.stream(values()).filter(f -> f.kod.equals(kod)).findFirst();
        }

        static List<String> kody() {
            return Arrays.stream(values()).map(Format::kod).toList();
        }
    }

    /// Nazwa pliku zależy tylko od formatu i zakresu dat.
    String nazwaPliku() {
        // LocalDate prints as ISO year-month-day, so PDF_ZIP yields faktury_pdf_<from>_<to>.zip.
        // Two orders with the same format and range get the same name, whatever their context.
        return format.prefiks + "_" + dataOd + "_" + dataDo + ".zip";
    }
}
