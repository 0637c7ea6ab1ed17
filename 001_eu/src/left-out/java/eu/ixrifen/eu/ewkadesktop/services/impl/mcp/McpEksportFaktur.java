package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.controllers.export.model.InvoiceExportModel;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.ExportProgress;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.PdfZipExportStrategy;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.XmlZipExportStrategy;
import eu.ixrifen.eu.ewkadesktop.controllers.managers.InvoiceActionFactory;
import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.model.InvoicePreviewLanguage;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.ExportInvoiceSelector;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

/**
 * Archiwum eksportu faktur budowane dla MCP przy użyciu tego samego selektora faktur
 * i tych samych strategii eksportu (PDF ZIP, XML FA(3) ZIP) co okno eksportu.
 * PDF powstaje przez {@link InvoiceActionFactory#exportToPdf}.
 */
@Singleton
public class McpEksportFaktur {
	private final ExportInvoiceSelector selektor;
	private final PdfZipExportStrategy pdfZip;
	private final XmlZipExportStrategy xmlZip;
	private final UstawieniaService ustawienia;
	private final GeneratorPdf generatorPdf;

	@Inject
	public McpEksportFaktur(ExportInvoiceSelector selektor,
							PdfZipExportStrategy pdfZip,
							XmlZipExportStrategy xmlZip,
							UstawieniaService ustawienia,
							InvoiceActionFactory invoiceActionFactory) {
		// The PDF is generated through the same export as the program, with null for the fourth
		// argument; the package-private constructor lets another generator be supplied.
		this(selektor, pdfZip, xmlZip, ustawienia, (faktura, kontekst, plik, jezyk) ->
				invoiceActionFactory.exportToPdf(faktura, kontekst, plik, null, jezyk));
	}

	/** Konstruktor z własnym generatorem PDF. */
	McpEksportFaktur(ExportInvoiceSelector selektor,
					 PdfZipExportStrategy pdfZip,
					 XmlZipExportStrategy xmlZip,
					 UstawieniaService ustawienia,
					 GeneratorPdf generatorPdf) {
		this.selektor = selektor;
		this.pdfZip = pdfZip;
		this.xmlZip = xmlZip;
		this.ustawienia = ustawienia;
		this.generatorPdf = generatorPdf;
	}

	/** Praca eksportu dla zlecenia: wybór faktur i zapis archiwum. */
	McpEksportJobs.Praca praca(McpEksportZlecenie zlecenie) {
		return new McpEksportJobs.Praca() {
			@Override
			public McpEksportJobs.Wybrane wybierz() {
				return McpEksportFaktur.this.wybierz(zlecenie);
			}

			@Override
			public void zapisz(McpEksportJobs.Wybrane wybrane, Path plik, ExportProgress postep) throws Exception {
				McpEksportFaktur.this.zapisz(zlecenie, wybrane.faktury(), plik, postep);
			}
		};
	}

	/**
	 * Wybiera faktury z zakresu zlecenia tym samym selektorem co okno eksportu; zwraca też
	 * liczbę pominiętych faktur i proformy.
	 */
	McpEksportJobs.Wybrane wybierz(McpEksportZlecenie zlecenie) {
		var wybor = selektor.wybierz(zlecenie.kontekst(), zlecenie.dataOd(), zlecenie.dataDo(),
				zlecenie.regula().basis());
		// Whether unissued invoices are included decides which invoices go into the archive, so
		// the count of skipped invoices depends on it too.
		var faktury = wybor.faktury(zlecenie.uwzglednijNiewystawione());
		// The skipped count is every selected invoice minus those kept by the unissued-invoices
		// rule, e.g. 12 in range with 9 kept gives 3 skipped.
		return new McpEksportJobs.Wybrane(faktury, wybor.wszystkie().size() - faktury.size(),
				wybor.proformy());
	}

	/** Stroi model eksportu z parametrów zlecenia i prosi o archiwum. */
	void zapisz(McpEksportZlecenie zlecenie, List<FakturaDb> faktury, Path plik, ExportProgress postep)
			throws Exception {
		var model = new InvoiceExportModel();
		// The model takes the same range and flags as the order so the export strategies see the
		// same settings as in the export window.
		model.getDateFrom().set(zlecenie.dataOd());
		model.getDateTo().set(zlecenie.dataDo());
		model.getIncludeUnissued().set(zlecenie.uwzglednijNiewystawione());
		switch (zlecenie.format()) {
			case PDF_ZIP -> {
				model.getFormat().set(ExportFormat.PDF_ZIP);
				// The language is read once per archive, so every PDF in one archive uses the same
				// language even if the setting changes during the export.
				var jezyk = jezykPodgladu();
				pdfZip.export(model, faktury, plik.toFile(), postep,
						(faktura, plikPdf) -> generatorPdf.zapisz(faktura, zlecenie.kontekst(), plikPdf, jezyk));
			}
			case XML_FA3_ZIP -> {
				model.getFormat().set(ExportFormat.XML_FA3_ZIP);
				xmlZip.export(model, faktury, plik.toFile(), postep);
			}
			// Any new format must get its own case here; otherwise the export fails at runtime
			// with this exception.
			default -> throw new IllegalStateException("Nieobsłużony format: " + zlecenie.format());
		}
	}

	/** Język PDF-ów wg ustawienia języka podglądu faktury; domyślnie polski. */
	InvoicePreviewLanguage jezykPodgladu() {
		// A missing setting falls back to the Polish code, and fromCode also falls back to Polish
		// when the code is not recognized.
		var kod = ustawienia.getGlobalSetting("ui.invoicePreview.language", InvoicePreviewLanguage.PL.code());
		return InvoicePreviewLanguage.fromCode(kod, InvoicePreviewLanguage.PL);
	}

	/** Generator PDF jednej faktury do archiwum. */
	@FunctionalInterface
	interface GeneratorPdf {
		void zapisz(FakturaDb faktura, String kontekstNip, File plik, InvoicePreviewLanguage jezyk) throws Exception;
	}
}
