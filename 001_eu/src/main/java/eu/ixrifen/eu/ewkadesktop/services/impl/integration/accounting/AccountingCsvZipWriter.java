/*
 * Packs one export content object into a ZIP archive holding four CSV entries and a README text
 * entry. write calls writeCsvEntry for each row type in a fixed order. Each call starts a ZIP
 * entry, writes the BOM, the header line and one line per row, then closes the entry. writeCsvLine
 * joins cells with the separator after passing each through escape, and writeReadmeEntry lists the
 * format settings and the row count of every entry. Closing the ZipOutputStream at the end of
 * write also closes the caller's output stream.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.integration.accounting;

import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.AccountingExportContent;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoiceCorrectionExportRow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoiceExportRow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoiceLineExportRow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoicePaymentExportRow;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zapisuje eksport ksiegowy do archiwum ZIP zawierajacego cztery pliki
 * CSV + plik pomocniczy {@code README_IMPORT.txt}.
 *
 * <p>Ustawienia plikow CSV: UTF-8 z BOM, separator {@code ;},
 * zakonczenia linii CRLF.
 */
public class AccountingCsvZipWriter {

	public static final String ENTRY_INVOICES = "faktury_naglowki.csv";
	public static final String ENTRY_LINES = "faktury_pozycje.csv";
	public static final String ENTRY_PAYMENTS = "faktury_platnosci.csv";
	public static final String ENTRY_CORRECTIONS = "faktury_korekty.csv";
	public static final String ENTRY_README = "README_IMPORT.txt";

	/** Separator pol. */
	private static final char SEPARATOR = ';';
	/**
	 * CRLF is written explicitly, so the line endings do not depend on the platform the export
	 * runs on.
	 */
	private static final String LINE_SEPARATOR = "\r\n";
	/**
	 * Written as the first character of every CSV entry; encoded as UTF-8 it becomes the
	 * three-byte byte order mark.
	 */
	private static final String BOM = Character.toString((char) 0xFEFF);

	public void write(AccountingExportContent content, OutputStream output) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(output)) {
			writeCsvEntry(zip, ENTRY_INVOICES, InvoiceExportRow.HEADERS, content.invoices(), InvoiceExportRow::values);
			writeCsvEntry(zip, ENTRY_LINES, InvoiceLineExportRow.HEADERS, content.lines(), InvoiceLineExportRow::values);
			writeCsvEntry(zip, ENTRY_PAYMENTS, InvoicePaymentExportRow.HEADERS, content.payments(),
					InvoicePaymentExportRow::values);
			writeCsvEntry(zip, ENTRY_CORRECTIONS, InvoiceCorrectionExportRow.HEADERS, content.corrections(),
					InvoiceCorrectionExportRow::values);
			writeReadmeEntry(zip, content);
		}
	}

	private <T> void writeCsvEntry(ZipOutputStream zip, String entryName, List<String> headers, List<T> rows,
			Function<T, List<String>> values) throws IOException {
		zip.putNextEntry(new ZipEntry(entryName));
		// A new writer is made per entry and only flushed, never closed, because closing it would
		// close the ZipOutputStream underneath and end the whole archive.
		Writer writer = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
		writer.write(BOM);
		writeCsvLine(writer, headers);
		for (T row : rows) {
			writeCsvLine(writer, values.apply(row));
		}
		// The flush must come before closeEntry. The writer buffers encoded characters, and
		// without the flush they would be written into the next entry or lost.
		writer.flush();
		zip.closeEntry();
	}

	private void writeCsvLine(Writer writer, List<String> cells) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < cells.size(); i++) {
			if (i > 0) {
				line.append(SEPARATOR);
			}
			line.append(escape(cells.get(i)));
		}
		line.append(LINE_SEPARATOR);
		writer.write(line.toString());
	}

	/** Cytuje pole tylko gdy zawiera separator, cudzyslow lub znak nowej linii (cudzyslowy sa wtedy podwajane). */
	private String escape(String value) {
		// A null cell becomes an empty field, the same as an empty string.
		if (value == null) {
			return "";
		}
		boolean needsQuoting = value.indexOf(SEPARATOR) >= 0 || value.indexOf('"') >= 0
				|| value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
		if (!needsQuoting) {
			return value;
		}
		// Example: the value a;b"c is written as "a;b""c", so it is read back as one field with
		// its quote intact.
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Written last, after all CSV entries, using the same per-entry writer and flush-then-close
	 * pattern.
	 */
	private void writeReadmeEntry(ZipOutputStream zip, AccountingExportContent content) throws IOException {
		zip.putNextEntry(new ZipEntry(ENTRY_README));
		Writer writer = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
		writer.write("Eksport ksiegowy ELFiK" + LINE_SEPARATOR);
		writer.write("======================" + LINE_SEPARATOR + LINE_SEPARATOR);
		writer.write("Kodowanie: UTF-8 z BOM" + LINE_SEPARATOR);
		writer.write("Separator: ; (srednik)" + LINE_SEPARATOR);
		writer.write("Daty: yyyy-MM-dd" + LINE_SEPARATOR);
		writer.write("Kwoty: kropka jako separator dziesietny, brak separatorow tysiecy" + LINE_SEPARATOR);
		writer.write("Wartosci logiczne: TAK / NIE" + LINE_SEPARATOR);
		writer.write("Listy (np. GTU): wartosci rozdzielone przecinkami, np. GTU_12,GTU_13" + LINE_SEPARATOR
				+ LINE_SEPARATOR);
		writer.write("Pliki w archiwum:" + LINE_SEPARATOR);
		// The counts are the sizes of the same lists written to the CSV entries, so they match the
		// number of data lines in each entry, header excluded.
		writer.write("- " + ENTRY_INVOICES + " (faktur: " + content.invoices().size() + ")" + LINE_SEPARATOR);
		writer.write("- " + ENTRY_LINES + " (pozycji: " + content.lines().size() + ")" + LINE_SEPARATOR);
		writer.write("- " + ENTRY_PAYMENTS + " (platnosci: " + content.payments().size() + ")" + LINE_SEPARATOR);
		writer.write("- " + ENTRY_CORRECTIONS + " (korekt: " + content.corrections().size() + ")" + LINE_SEPARATOR
				+ LINE_SEPARATOR);
		writer.write("Statusy platnosci i pole kwota_zaplacona w " + ENTRY_PAYMENTS + ":" + LINE_SEPARATOR);
		writer.write("- jezeli faktura ma jawnie zapisana kwote zaplacona, znajdzie sie w kolumnie" + LINE_SEPARATOR);
		writer.write("- OPLACONA  -> kwota_zaplacona = pelna kwota do zaplaty (gdy nie zapisano explicit)"
				+ LINE_SEPARATOR);
		writer.write("- OCZEKUJACA -> kwota_zaplacona = 0 (gdy nie zapisano explicit)"
				+ LINE_SEPARATOR);
		writer.write("- CZESCIOWO  -> kwota_zaplacona = puste tylko dla starych rekordow bez wartosci"
				+ LINE_SEPARATOR);
		writer.flush();
		zip.closeEntry();
	}

}
