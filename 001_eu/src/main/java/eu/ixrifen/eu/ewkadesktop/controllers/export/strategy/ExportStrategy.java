package eu.ixrifen.eu.ewkadesktop.controllers.export.strategy;

import eu.ixrifen.eu.ewkadesktop.controllers.export.model.InvoiceExportModel;
import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.enums.ExportPeriodBasis;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.ExportInvoiceSelector;

import java.io.File;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import javafx.stage.FileChooser;

/**
 * Strategia eksportu faktur do jednego {@link ExportFormat}.
 *
 * <p>Zdolnosci formatu opisuje {@link #capabilities()}, a sam eksport wykonuje
 * {@link #export(InvoiceExportModel, List, File, ExportProgress)}. Zachowanie zalezne od formatu lezy po stronie
 * strategii.
 */
public interface ExportStrategy {

    /** Format tej strategii. */
    ExportFormat format();

    /**
     * Zdolnosci formatu: dostepnosc zakresu dat, wybor okresu, wymagane pola i podstawa okresu.
     */
    FormatCapabilities capabilities();

    /** Podpowiedz poczatkowej nazwy pliku dla tego formatu i biezacej daty. */
    String initialFileName(LocalDate today);

    /** Filtr rozszerzenia okna zapisu pokazywany uzytkownikowi. */
    FileChooser.ExtensionFilter extensionFilter();

    /**
     * Aplikuje do modelu wartosci domyslne wiazane z formatem. Domyslnie nic nie robi; format z
     * {@link FormatCapabilities.PeriodSelector okresem} ustawia tu swoj okres.
     */
    default void prepareModel(InvoiceExportModel model) {
    }

    /**
     * Sprawdza pola modelu specyficzne dla formatu przed eksportem. Domyslnie nic nie sprawdza.
     * Blad walidacji jest zglaszany jako {@link RuntimeException}.
     */
    default void validate(InvoiceExportModel model) {
    }

    /**
     * Czy kwoty walutowe sa przeliczane kursem NBP. Domyslnie tak dla formatow rozliczanych wg okresu podatkowego
     * ({@link ExportPeriodBasis#TAX_PERIOD}).
     */
    default boolean przeliczaKursemNbp() {
        // Optima overrides this to always return true even though its basis is ISSUE_DATE.
        return capabilities().periodBasis() == ExportPeriodBasis.TAX_PERIOD;
    }

    /**
     * Czy faktura (bedaca juz w zakresie dat) nalezy do eksportu tego formatu - dodatkowy filtr ponad zakres dat.
     * Domyslnie obejmuje wszystkie faktury.
     */
    default boolean obejmuje(FakturaDb faktura) {
        // Called for invoices already inside the date range; returning false drops an invoice from
        // this format's export.
        return true;
    }

    /** Dodatkowy wybor faktur spoza wybranego okresu, jesli format go potrzebuje. Domyslnie brak. */
    default Optional<ExportInvoiceSelector.Wybor> wyborSpozaOkresu(InvoiceExportModel model, String kontekstNip) {
        // An empty result means no invoices outside the chosen period are added to the export.
        return Optional.empty();
    }

    /**
     * Wykonuje eksport: konwertuje {@code invoices} do formatu docelowego i zapisuje plik pod {@code target},
     * raportujac postep przez {@code progress}.
     *
     * @throws Exception bledy walidacji lub zapisu
     */
    void export(InvoiceExportModel model, List<FakturaDb> invoices, File target, ExportProgress progress) throws Exception;

    /**
     * Convenience overload that reports progress to NOOP, for callers with no progress bar.
     */
    default void export(InvoiceExportModel model, List<FakturaDb> invoices, File target) throws Exception {
        export(model, invoices, target, ExportProgress.NOOP);
    }
}
