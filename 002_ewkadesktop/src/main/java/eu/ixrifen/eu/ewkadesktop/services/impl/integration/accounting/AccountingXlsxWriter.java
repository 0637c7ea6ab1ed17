/*
 * Builds an XLSX workbook with four sheets from an AccountingExportContent and writes it to the
 * given stream. Each sheet goes through SheetWriter.write, which takes the row type's headers, its
 * amount and number column sets, and a function that turns one row into cell strings. A single
 * SheetWriter is shared by all four sheets. Its textCells map therefore counts, by column name
 * only, every numeric value that had to stay text. That map is copied into the Result after the
 * workbook has been written.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.integration.accounting;

import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.AccountingExportContent;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoiceCorrectionExportRow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoiceExportRow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoiceLineExportRow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoicePaymentExportRow;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IgnoredErrorType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Zapisuje cztery arkusze eksportu (Faktury, Pozycje, Platnosci, Korekty) do XLSX (POI). Kwoty i liczby trafiaja
 * jako komorki liczbowe (kwoty z formatem 0.00). Gdy wartosci nie da sie dokladnie zapisac jako liczby Excela,
 * komorka zostaje tekstem, a jej kolumna jest liczona w [Result#textCellsByColumn()].
 */
public class AccountingXlsxWriter {

    /**
     * Sheet names as shown in the workbook tabs; tabs appear in the order in which write creates
     * the sheets.
     */
    public static final String SHEET_INVOICES = "Faktury";
    public static final String SHEET_LINES = "Pozycje";
    public static final String SHEET_PAYMENTS = "Platnosci";
    public static final String SHEET_CORRECTIONS = "Korekty";

    /**
     * Maksymalna liczba cyfr znaczacych, ktora Excel przechowuje dokladnie: liczby o precision <= 15 po odcieciu
     * zer koncowych sa zapisywane jako liczby.
     */
    public static final int EXCEL_SIGNIFICANT_DIGITS = 15;

    /**
     * Excel format for amount cells: it shows two decimals, while the cell keeps the full double
     * value.
     */
    public static final String AMOUNT_FORMAT = "0.00";

    /**
     * Wynik zapisu. [textCellsByColumn] mapuje nazwe kolumny na liczbe komorek liczbowych, ktore zapisano jako
     * tekst, bo wartosc nie zmiescila sie dokladnie w Excelu (&gt;15 cyfr znaczacych) albo nie byla liczba; puste
     * -> kazda liczba trafila do komorki numerycznej.
     */
    public record Result(Map<String, Integer> textCellsByColumn) {

        /**
         * Copies into a LinkedHashMap, which keeps the order in which columns first fell back to
         * text, and wraps it read-only. Later changes to the caller's map therefore do not show in
         * the Result.
         */
        public Result {
            textCellsByColumn = Collections.unmodifiableMap(new LinkedHashMap<>(textCellsByColumn));
        }

        /**
         * Sums the counts of all columns, e.g. {Kwota=2, Ilosc=1} gives 3.
         */
        public int textCellCount() {
            return textCellsByColumn.values().stream().mapToInt(Integer::intValue).sum();
        }
    }

    /**
     * The four sheets are written in a fixed order that sets the tab order. A column name used in
     * two sheets ends up as one entry in the Result.
     */
    public Result write(AccountingExportContent content, OutputStream output) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            var sheets = new SheetWriter(workbook);
            sheets.write(SHEET_INVOICES, InvoiceExportRow.HEADERS, InvoiceExportRow.AMOUNT_COLUMNS, InvoiceExportRow.NUMBER_COLUMNS,
                    content.invoices(), InvoiceExportRow::values);
            sheets.write(SHEET_LINES, InvoiceLineExportRow.HEADERS, InvoiceLineExportRow.AMOUNT_COLUMNS, InvoiceLineExportRow.NUMBER_COLUMNS,
                    content.lines(), InvoiceLineExportRow::values);
            sheets.write(SHEET_PAYMENTS, InvoicePaymentExportRow.HEADERS, InvoicePaymentExportRow.AMOUNT_COLUMNS,
                    InvoicePaymentExportRow.NUMBER_COLUMNS, content.payments(), InvoicePaymentExportRow::values);
            sheets.write(SHEET_CORRECTIONS, InvoiceCorrectionExportRow.HEADERS, InvoiceCorrectionExportRow.AMOUNT_COLUMNS,
                    InvoiceCorrectionExportRow.NUMBER_COLUMNS, content.corrections(), InvoiceCorrectionExportRow::values);
            // The Result is built only after the workbook was written; if writing throws
            // IOException, no Result is returned and try-with-resources still closes the workbook.
            workbook.write(output);
            return new Result(sheets.textCells);
        }
    }

    private static final class SheetWriter {

        private final XSSFWorkbook workbook;
        private final CellStyle amountStyle;
        /**
         * Keyed by header name across all sheets; each value grows by one per numeric cell stored
         * as text.
         */
        private final Map<String, Integer> textCells = new LinkedHashMap<>();

        /**
         * One amount style is created per workbook and reused for every amount cell, instead of
         * one style per cell.
         */
        SheetWriter(XSSFWorkbook workbook) {
            this.workbook = workbook;
            this.amountStyle = workbook.createCellStyle();
            this.amountStyle.setDataFormat(workbook.createDataFormat().getFormat(AMOUNT_FORMAT));
        }

        <T> void write(String sheetName, List<String> headers, Set<String> amountColumns,
                       Set<String> numberColumns, List<T> rows, Function<T, List<String>> values) {
            XSSFSheet sheet = workbook.createSheet(sheetName);
            XSSFRow headerRow = sheet.createRow(0);
            for (int i = 0; i < headers.size(); i++) {
                headerRow.createCell(i).setCellValue(headers.get(i));
            }
            // Data rows start at index 1 below the header, so list element r goes to sheet row r +
            // 1.
            for (int r = 0; r < rows.size(); r++) {
                XSSFRow dataRow = sheet.createRow(r + 1);
                var rowValues = values.apply(rows.get(r));
                // Cell i takes headers.get(i) as its column. A values list longer than headers
                // throws IndexOutOfBoundsException, and a shorter one leaves the trailing cells
                // absent.
                for (int i = 0; i < rowValues.size(); i++) {
                    var column = headers.get(i);
                    writeCell(dataRow.createCell(i), column, rowValues.get(i), amountColumns.contains(column),
                            numberColumns.contains(column));
                }
            }
            // Runs after the data rows are filled, and uses rows.size() as the last row of each
            // range.
            ignoreNumberAsTextInTextColumns(sheet, headers, amountColumns, numberColumns, rows.size());
        }

        /**
         * Dla ciaglych zakresow kolumn tekstowych (poza naglowkiem) wylacza ostrzezenie Excela "liczba zapisana
         * jako tekst". Kolumny kwot i liczb zostaja bez zmian.
         */
        private static void ignoreNumberAsTextInTextColumns(XSSFSheet sheet, List<String> headers,
                Set<String> amountColumns, Set<String> numberColumns, int rowCount) {
            // With no data rows the range 1..0 would be invalid, so no ranges are added.
            if (rowCount == 0) {
                return;
            }
            int first = -1;
            // The loop runs to headers.size(), which counts as non-text and closes a run that
            // reaches the last column. Example: A text, B text, C amount, D text with 3 rows gives
            // ranges rows 1-3, columns 0-1 and rows 1-3, column 3-3.
            for (int i = 0; i <= headers.size(); i++) {
                boolean text = i < headers.size() && !amountColumns.contains(headers.get(i))
                        && !numberColumns.contains(headers.get(i));
                if (text && first < 0) {
                    first = i;
                } else if (!text && first >= 0) {
                    sheet.addIgnoredErrors(new CellRangeAddress(1, rowCount, first, i - 1),
                            IgnoredErrorType.NUMBER_STORED_AS_TEXT);
                    first = -1;
                }
            }
        }

        private void writeCell(Cell cell, String column, String value, boolean amount, boolean number) {
            // An empty string leaves the created cell blank and is not counted as text.
            if (value.isEmpty()) {
                return; // pusta wartosc: pusta komorka
            }
            // Text columns keep the string even when it looks numeric, which is why their ranges
            // get the ignored-error marker.
            if (!amount && !number) {
                cell.setCellValue(value); // kolumna tekstowa
                return;
            }
            // Unparsable values (null from parse) and values with more than 15 significant digits
            // stay text and are counted. For example, "12.50" strips to 12.5 with precision 3 and
            // becomes a number, while "1234567890123456.78" has 18 digits and stays text.
            var decimal = parse(value);
            if (decimal == null
                    || decimal.stripTrailingZeros().precision() > EXCEL_SIGNIFICANT_DIGITS) {
                cell.setCellValue(value);
                textCells.merge(column, 1, Integer::sum);
                return;
            }
            // Number columns keep the default format, and only amount columns get the 0.00 style.
            cell.setCellValue(decimal.doubleValue());
            if (amount) {
                cell.setCellStyle(amountStyle);
            }
        }

        /**
         * Probuje rozpoznac wartosc jako liczbe; zwraca null, gdy wartosc nie jest poprawna liczba dziesietna.
         */
        private static BigDecimal parse(String value) {
            // BigDecimal accepts only dot-decimal syntax, so a value like "12,50" throws and
            // yields null.
            try {
                return new BigDecimal(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
