/*
 * Builds an in-memory XLSX workbook with four sheets (invoice headers, lines, payments and
 * corrections) from one export content object and writes it to the given stream. write creates
 * each sheet through writeSheet. It passes the row type's header list and a method reference that
 * turns each row into its cell strings. writeRow then fills one spreadsheet row from such a list.
 * The workbook is closed by try-with-resources only after it has been written out.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.integration.accounting;

import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.AccountingExportContent;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoiceCorrectionExportRow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoiceExportRow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoiceLineExportRow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoicePaymentExportRow;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Function;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Zapisuje eksport ksiegowy do skoroszytu XLSX — cztery arkusze o identycznych
 * naglowkach i ukladzie kolumn co pliki CSV eksportu ksiegowego (patrz
 * {@link AccountingCsvZipWriter}).
 */
public class AccountingXlsxWriter {

	public static final String SHEET_INVOICES = "Faktury";
	public static final String SHEET_LINES = "Pozycje";
	public static final String SHEET_PAYMENTS = "Platnosci";
	public static final String SHEET_CORRECTIONS = "Korekty";

	/**
	 * Sheets appear in the workbook in the order of these calls.
	 */
	public void write(AccountingExportContent content, OutputStream output) throws IOException {
		try (Workbook workbook = new XSSFWorkbook()) {
			writeSheet(workbook, SHEET_INVOICES, InvoiceExportRow.HEADERS, content.invoices(),
					InvoiceExportRow::values);
			writeSheet(workbook, SHEET_LINES, InvoiceLineExportRow.HEADERS, content.lines(),
					InvoiceLineExportRow::values);
			writeSheet(workbook, SHEET_PAYMENTS, InvoicePaymentExportRow.HEADERS, content.payments(),
					InvoicePaymentExportRow::values);
			writeSheet(workbook, SHEET_CORRECTIONS, InvoiceCorrectionExportRow.HEADERS, content.corrections(),
					InvoiceCorrectionExportRow::values);
			workbook.write(output);
		}
	}

	private <T> void writeSheet(Workbook workbook, String sheetName, List<String> headers, List<T> rows,
			Function<T, List<String>> values) {
		Sheet sheet = workbook.createSheet(sheetName);
		// Row 0 holds the headers, so data row i goes to sheet row i + 1. With an empty list the
		// sheet holds only the header row.
		writeRow(sheet.createRow(0), headers);
		for (int i = 0; i < rows.size(); i++) {
			writeRow(sheet.createRow(i + 1), values.apply(rows.get(i)));
		}
	}

	private void writeRow(Row row, List<String> values) {
		// Cells are placed by list position, so a row's value list must be in the same order as
		// the headers for the columns to line up.
		for (int i = 0; i < values.size(); i++) {
			Cell cell = row.createCell(i);
			cell.setCellValue(values.get(i)); // all cells are written as text
		}
	}

}
