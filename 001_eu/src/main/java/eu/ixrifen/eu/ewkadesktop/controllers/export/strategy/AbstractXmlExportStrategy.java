package eu.ixrifen.eu.ewkadesktop.controllers.export.strategy;

import eu.ixrifen.eu.ewkadesktop.controllers.export.model.InvoiceExportModel;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.impl.integration.PartialOptimaXmlExportException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.stage.FileChooser;

import lombok.extern.slf4j.Slf4j;

/**
 * Baza dla strategii eksportu zapisujacych wynik do pliku XML.
 *
 * <p>Wspolna jest tu obsluga pliku wyjsciowego: filtr rozszerzenia, zapis zawartosci, komunikat o sukcesie i obsluga
 * <strong>bledu czesciowego</strong> ({@link PartialOptimaXmlExportException}), po ktorym zapisywana jest czesciowa
 * tresc, a wyjatek leci dalej. Pozostale bledy renderowania leca dalej i powoduja, ze <em>zaden</em> plik nie
 * zostaje zapisany.
 *
 * <p>Konkretne formaty implementuja {@link #renderXml} (generowanie XML z listy faktur) oraz
 * {@link ExportStrategy#capabilities()}.
 */
@Slf4j
abstract class AbstractXmlExportStrategy implements ExportStrategy {

    private static final FileChooser.ExtensionFilter XML_FILTER =
            new FileChooser.ExtensionFilter("Pliki XML", "*.xml");

    @Override
    public FileChooser.ExtensionFilter extensionFilter() {
        return XML_FILTER;
    }

    /**
     * Sprawdza kod urzedu skarbowego, jesli format go wymaga.
     */
    @Override
    public void validate(InvoiceExportModel model) {
        // Only formats whose capabilities set requiresKodUrzedu are checked here; the JPK
        // strategies still call requireKodUrzedu again while rendering, so the code is validated
        // twice on export.
        if (capabilities().requiresKodUrzedu()) {
            requireKodUrzedu(model);
        }
    }

    /**
     * Pobiera i normalizuje kod urzedu skarbowego (dokladnie 4 cyfry).
     */
    protected String requireKodUrzedu(InvoiceExportModel model) {
        // get() on the model property may return null or blank; both are rejected before trimming,
        // so " 1234 " passes as "1234" while "123" or "12a4" fail the four-digit check.
        String raw = model.getKodUrzedu().get();
        if (raw == null || raw.isBlank()) {
            throw new RuntimeException("Kod urzędu skarbowego jest wymagany dla eksportu JPK.");
        }
        String normalized = raw.trim();
        if (!normalized.matches("\\d{4}")) {
            throw new RuntimeException("Kod urzędu skarbowego musi składać się z 4 cyfr.");
        }
        return normalized;
    }

    @Override
    public void export(InvoiceExportModel model, List<FakturaDb> invoices, File target, ExportProgress progress) throws Exception {
        int total = invoices.size();
        // Progress jumps straight from 0 to total because rendering is a single step here; there
        // are no per-invoice reports.
        progress.report(0, total, "Generowanie pliku dla " + total + " faktur…");

        String content;
        // Rendering happens fully in memory before any write, so a failure other than the partial
        // one leaves the target file untouched.
        try {
            // Inne wyjatki leca dalej i blokuja zapis jakiegokolwiek pliku.
            content = renderXml(model, invoices);
        } catch (PartialOptimaXmlExportException e) {
            // Czesc faktur pominieto: zapisujemy czesciowa tresc, a wyjatek przekazujemy dalej.
            progress.report(total, total, "Zapisywanie pliku częściowego…");
            // The partial content is written before rethrowing so the caller still gets a file
            // with the succeeded invoices and can report the skipped ones from the same exception.
            Files.writeString(target.toPath(), e.getContent());
            log.info("Zapisano plik eksportu (częściowy, {} sukces / {} pominięte): {}", e.getSucceeded(), e.getSkipped().size(), target.getAbsolutePath());
            throw e;
        }

        progress.report(total, total, "Zapisywanie pliku…");
        Files.writeString(target.toPath(), content);
        log.info("Zapisano plik eksportu: {}", target.getAbsolutePath());
    }

    /** Konwertuje faktury na tresc XML (w pamieci). */
    protected abstract String renderXml(InvoiceExportModel model, List<FakturaDb> invoices);
}
