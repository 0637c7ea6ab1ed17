/*
 * Singleton controller that plugs Podmiot into the shared form lifecycle of
 * AbstractFormController: it creates the builder and blank models, stamps the active context's NIP
 * on each entity before saving, and sends create or update to PodmiotService. Its fetchGusData is
 * given to the builder as the download callback; the lookup runs as a background task, and the
 * result is written into the model the form is bound to. The correspondence address is filled in
 * only when it is empty.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.podmiot;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormController;
import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.PodmiotGusDto;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.GusMultipleResultsException;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.GustawService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Singleton
public class PodmiotFormController extends AbstractFormController<Podmiot, PodmiotFormBuilder> {

    private final PodmiotService podmiotService;
    private final GustawService gustawService;

    @Inject
    public PodmiotFormController(PodmiotService podmiotService, GustawService gustawService) {
        this.podmiotService = podmiotService;
        this.gustawService = gustawService;
    }

    @Override
    protected PodmiotFormBuilder createFormBuilder() {
        // The builder keeps this method reference and calls it from its download button.
        return new PodmiotFormBuilder(this::fetchGusData, getApplication().getResourceBundle());
    }

    @Override
    protected Podmiot createNewModel() {
        return new Podmiot();
    }

    /**
     * setupForm loads the given entity into the form first, and create mode is set afterwards, so
     * saving adds a new record instead of updating one.
     */
    public void prefillForCreate(final Podmiot prefilled) {
        setupForm(prefilled);
        setCreateMode(true);
    }

    @Override
    protected void preProcessModel(Podmiot model) {
        // Every saved entity is tied to the current context's NIP; without an active context it
        // throws instead of saving an unassigned entity.
        if (getApplication().getKontekst() != null) {
            final Kontekst currentKontekst = getApplication().getKontekst();
            // Automatyczne przypisanie kontekstu
            model.setKontekst(currentKontekst.getNip());
        } else {
            log.warn("Próba zapisu podmiotu bez aktywnego kontekstu!");
            throw new IllegalStateException("Brak aktywnego kontekstu aplikacji. Nie można przypisać podmiotu.");
        }
    }

    @Override
    protected void performSave(Podmiot model) throws Exception {
        podmiotService.create(model);
    }

    @Override
    protected void performUpdate(Podmiot model) {
        podmiotService.update(model);
    }

    @Override
    protected String getNotificationTitle(boolean isCreate) {
        return isCreate ? "Dodawanie podmiotu" : "Aktualizacja podmiotu";
    }

    @Override
    protected String getSuccessMessage(Podmiot model, boolean isCreate) {
        return "Podmiot %s został %s".formatted(model.getNazwa(), isCreate ? "dodany" : "zaktualizowany");
    }

    // ==========================================
    // OBSŁUGA GUS
    // ==========================================

    private void fetchGusData(final String nip) {
        // Input shorter than 10 characters, or null, gets a warning and no request.
        if (nip == null || nip.length() < 10) {
            getApplication().showNotification("Podano nieprawidłowy NIP", "Błąd walidacji", "warning");
            return;
        }

        executeBackgroundTask(
                () -> {
                    log.info("Pobieranie danych GUS dla podmiotu, NIP: {}", nip);
                    // join blocks the background thread until the lookup finishes; a failure
                    // arrives in the error handler wrapped in CompletionException.
                    return gustawService.pobierzPodmiotGusDto(nip).join();
                },
                dto -> {
                    if (dto != null) {
                        updateModelWithGusData(dto);
                        getApplication().showNotification("Pobrano dane: " + dto.getNazwa(), "GUS", "info");
                    } else {
                        getApplication().showNotification("Nie znaleziono podmiotu w bazie GUS", "GUS", "warning");
                    }
                },
                ex -> {
                    // Several matches for one NIP are reported as a warning asking for manual
                    // input, not as an error.
                    if (GusMultipleResultsException.isInChain(ex)) {
                        getApplication().showNotification(
                                "Znaleziono wiele działalności dla tego NIP — wprowadź dane ręcznie",
                                "GUS", "warning"
                        );
                    } else {
                        log.error("Błąd podczas pobierania danych z GUS", ex);
                        // Prefers the cause's message, which for a CompletionException from join
                        // holds the real failure.
                        final String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                        getApplication().showNotification("Błąd połączenia z GUS: " + msg, "Błąd GUS", "error");
                    }
                },
                "Pobieranie danych z GUS..."
        );
    }

    private void updateModelWithGusData(final PodmiotGusDto dto) {
        // The model last passed to the builder, so these setters change the entity currently being
        // edited.
        final Podmiot model = formBuilder.getModel();

        model.setNazwa(dto.getNazwa());

        // Adres rejestrowy z danych GUS
        model.setAdresKodKraju("PL");

        // Example: street "Polna", property number "5" and unit "2" give "Polna 5/2"; a missing
        // street leaves just "5/2".
        final StringBuilder l1 = new StringBuilder();
        if (dto.getUlica() != null && !dto.getUlica().isEmpty()) {
            l1.append(dto.getUlica()).append(" ");
        }
        if (dto.getNrNieruchomosci() != null) {
            l1.append(dto.getNrNieruchomosci());
        }
        if (dto.getNrLokalu() != null && !dto.getNrLokalu().isEmpty()) {
            l1.append("/").append(dto.getNrLokalu());
        }
        model.setAdresL1(l1.toString().trim());

        // Example: postal code "12-345" with a null town gives "12-345 " and is trimmed to
        // "12-345".
        final String l2 = (dto.getKodPocztowy() != null ? dto.getKodPocztowy() : "") + " "
                + (dto.getMiejscowosc() != null ? dto.getMiejscowosc() : "");
        model.setAdresL2(l2.trim());

        // Adres korespondencyjny uzupełniany tylko, gdy jest pusty
        if (model.getAdresKorespL1() == null || model.getAdresKorespL1().isEmpty()) {
            model.setAdresKorespKodKraju("PL");
            model.setAdresKorespL1(model.getAdresL1());
            model.setAdresKorespL2(model.getAdresL2());
        }
    }
}
