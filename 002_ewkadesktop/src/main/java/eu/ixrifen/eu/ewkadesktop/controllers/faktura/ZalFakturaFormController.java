/*
 * Injectable singleton controller for the advance invoice form, where the invoice kind is "ZAL".
 * The prepare methods choose a new, edited or copied invoice. `createFormBuilder` then builds the
 * form from the context, the resolved numbering scheme and the `formActions` callbacks. Before
 * saving, `preProcessModel` cleans up the order rows. `performSave` creates unsaved invoices as
 * drafts or updates existing ones through `FakturaService`. GUS lookups and invoice-number
 * previews run as background tasks, and their results are delivered to the form through callbacks.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormBuilder;
import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormController;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.PodmiotGusDto;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRejestr;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienieWiersz;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.SchematNumeracji;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.GusMultipleResultsException;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.GustawService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SchematNumeracjiService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Optional;

import javafx.collections.FXCollections;

import lombok.extern.slf4j.Slf4j;

@Singleton
@Slf4j
public class ZalFakturaFormController extends AbstractFormController<FakturaDb, AbstractFormBuilder<FakturaDb>> {

    /**
     * `fakturaService` persists invoices, `gustawService` looks up a NIP, and
     * `schematNumeracjiService` supplies schemes and number previews. The other three services are
     * only handed to the form builder.
     */
    private final FakturaService fakturaService;
    private final PodmiotService podmiotService;
    private final ProduktService produktService;
    private final SlownikService slownikService;
    private final GustawService gustawService;
    private final SchematNumeracjiService schematNumeracjiService;

    /**
     * These callbacks are passed to `ZalFakturaFormBuilder`, so the form can ask this controller
     * for GUS data, a generated number or a notification. The form never calls the services
     * directly.
     */
    private final FakturaActions formActions = new FakturaActions() {
        @Override
        public void fetchGusData(String nip, java.util.function.Consumer<PodmiotGusDto> onDataReceived) {
            handleGusDataRequest(nip, onDataReceived);
        }

        @Override
        public void autoNumberInvoice(java.util.function.Consumer<String> onNumberGenerated) {
            handleAutoNumberRequest(onNumberGenerated);
        }

        @Override
        public void checkNipStatus(String nip, java.util.function.Consumer<String> onStatus) {
            ZalFakturaFormController.this.getApplication()
                .showNotification("Funkcja sprawdzania statusu VAT nie jest jeszcze dostępna", "Info", "info");
        }

        @Override
        public void notifyUser(String message, String title, String type) {
            ZalFakturaFormController.this.getApplication().showNotification(message, title, type);
        }
    };

    @Inject
    public ZalFakturaFormController(
            FakturaService fakturaService,
            PodmiotService podmiotService,
            ProduktService produktService,
            SlownikService slownikService,
            GustawService gustawService,
            SchematNumeracjiService schematNumeracjiService) {
        this.fakturaService = fakturaService;
        this.podmiotService = podmiotService;
        this.produktService = produktService;
        this.slownikService = slownikService;
        this.gustawService = gustawService;
        this.schematNumeracjiService = schematNumeracjiService;
    }

    /**
     * The builder left from an earlier form is cleared, and create mode is set, before a fresh
     * model is built and shown.
     */
    public void prepareNewZalInvoice() {
        this.formBuilder = null;
        this.createMode = true;
        FakturaDb newModel = createNewModel();

        setupForm(newModel);
    }

    /**
     * The existing invoice is passed unchanged to `setModel`, after the builder is cleared.
     * `createMode` is not touched here.
     */
    public void prepareEditInvoice(FakturaDb invoiceToEdit) {
        this.formBuilder = null;
        setModel(invoiceToEdit);
    }

    public void prepareSimilarZalInvoice(FakturaDb source) {
        this.formBuilder = null;
        this.createMode = true;
        setupForm(buildSimilarZalDraft(source));
    }

    /**
     * Builds a new draft from an existing invoice. With a null source it returns the same defaults
     * as a new invoice. Otherwise it copies the common fields, forces the kind back to "ZAL",
     * deep-copies the order, and carries over P15ZK and the ZK exchange rate before marking the
     * result as a draft.
     */
    FakturaDb buildSimilarZalDraft(FakturaDb source) {
        FakturaDb draft = createNewModel();
        if (source == null) {
            return draft;
        }

        SimilarInvoiceDraftSupport.copyCommonFields(source, draft);
        draft.setRodzajFaktury("ZAL");
        draft.setZamowienie(copyOrder(source.getZamowienie()));
        draft.setP15ZK(source.getP15ZK());
        draft.setKursWalutyZK(source.getKursWalutyZK());
        SimilarInvoiceDraftSupport.markAsDraft(draft);
        return draft;
    }

    /**
     * A null source still yields an empty order rather than null, so the draft always has an order
     * object. Null rows in the source are skipped, and each remaining row is copied individually
     * so the draft does not share row objects with the source.
     */
    private static FakturaZamowienie copyOrder(FakturaZamowienie source) {
        FakturaZamowienie copy = new FakturaZamowienie();
        if (source == null) {
            return copy;
        }

        copy.setWartoscZamowienia(source.getWartoscZamowienia());
        for (FakturaZamowienieWiersz wiersz : source.getWiersze()) {
            if (wiersz != null) {
                copy.getWiersze().add(copyOrderRow(wiersz));
            }
        }
        return copy;
    }

    /**
     * Each copied row gets a fresh random UUID, so it never carries the source row's identifier,
     * and `stanPrzed` is forced to false. The old row number is kept, but `normalizeOrder`
     * renumbers rows before saving.
     */
    private static FakturaZamowienieWiersz copyOrderRow(FakturaZamowienieWiersz source) {
        FakturaZamowienieWiersz copy = new FakturaZamowienieWiersz();
        copy.setUuId(java.util.UUID.randomUUID().toString());
        copy.setNrWiersza(source.getNrWiersza());
        copy.setNazwa(source.getNazwa());
        copy.setIndeks(source.getIndeks());
        copy.setGtin(source.getGtin());
        copy.setPkWiU(source.getPkWiU());
        copy.setCn(source.getCn());
        copy.setPkob(source.getPkob());
        copy.setJednostkaMiary(source.getJednostkaMiary());
        copy.setIlosc(source.getIlosc());
        copy.setCenaNetto(source.getCenaNetto());
        copy.setWartoscNetto(source.getWartoscNetto());
        copy.setKwotaVat(source.getKwotaVat());
        copy.setStawkaVat(source.getStawkaVat());
        copy.setStawkaVatXII(source.getStawkaVatXII());
        copy.setZalacznik15(source.isZalacznik15());
        copy.setKodGtu(source.getKodGtu());
        copy.setProcedura(source.getProcedura());
        copy.setKwotaAkcyzy(source.getKwotaAkcyzy());
        copy.setStanPrzed(false);
        return copy;
    }

    /**
     * A missing scheme only raises a warning. The builder is still created, with a null scheme
     * name and a null pattern.
     */
    @Override
    protected AbstractFormBuilder<FakturaDb> createFormBuilder() {
        Optional<SchematNumeracji> selectedScheme = resolveActiveNumberingScheme();
        if (selectedScheme.isEmpty()) {
            getApplication().showNotification("Ustaw schemat numeracji w konfiguracji kontekstu",
                    "Brak schematu numeracji", "warning");
        }

        return new ZalFakturaFormBuilder(
            podmiotService,
            produktService,
            slownikService,
            getApplication().getKontekst(),
            formActions,
            getApplication().getResourceBundle(),
            selectedScheme.map(SchematNumeracji::getNazwa).orElse(null),
            selectedScheme.map(SchematNumeracji::getWzor).orElse(null));
    }

    /**
     * A new model defaults to PLN, kind "ZAL" and an empty order. When a context is present, the
     * seller data comes from it.
     */
    @Override
    protected FakturaDb createNewModel() {
        FakturaDb faktura = new FakturaDb();
        faktura.setKodWaluty("PLN");
        faktura.setRodzajFaktury("ZAL");
        faktura.setZamowienie(new FakturaZamowienie());

        if (getApplication().getKontekst() != null) {
            faktura.setKontekstNip(getApplication().getKontekst().getNip());
            applyKontekstToModel(faktura, getApplication().getKontekst());
        }
        return faktura;
    }

    /**
     * An id of zero or less means the invoice has not been stored yet. Such invoices get the
     * context NIP, when a context exists, and `DRAFT` status.
     */
    @Override
    protected void preProcessModel(FakturaDb model) {
        normalizeOrder(model);
        if (model.getId() <= 0) {
            Kontekst kontekst = getApplication() != null ? getApplication().getKontekst() : null;
            if (kontekst != null) {
                model.setKontekstNip(kontekst.getNip());
            }
            model.setLocalStatus(LocalStatus.DRAFT);
        }
    }

    /** Drops empty order rows, renumbers the rest and fills in the order total when missing. */
    void normalizeOrder(FakturaDb model) {
        FakturaZamowienie zam = model.getZamowienie();
        if (zam == null) {
            return;
        }

        // Empty rows are removed before numbering, so the remaining rows are numbered 1, 2, 3 with
        // no gaps.
        zam.getWiersze().removeIf(ZalFakturaFormController::isEmptyOrderRow);

        // An order whose rows were all empty is removed from the model entirely, even though a new
        // model starts with an empty order object.
        if (zam.getWiersze().isEmpty()) {
            model.setZamowienie(null);
            return;
        }

        int nr = 1;
        for (FakturaZamowienieWiersz row : zam.getWiersze()) {
            row.setNrWiersza(BigInteger.valueOf(nr++));
        }

        // A total that is already set is kept as is. Otherwise the total is the sum of net value
        // plus VAT over all rows. For example, rows of 100.00 + 23.00 and 50 + 11.5 give 184.50
        // after rounding to 2 places.
        if (zam.getWartoscZamowienia() == null) {
            BigDecimal sum = BigDecimal.ZERO;
            for (FakturaZamowienieWiersz row : zam.getWiersze()) {
                sum = sum.add(nz(row.getWartoscNetto()))
                        .add(nz(row.getKwotaVat()));
            }
            zam.setWartoscZamowienia(sum.setScale(2, RoundingMode.HALF_UP));
        }
    }

    /**
     * A row counts as empty only when all seven checked fields are null or blank. Fields such as
     * `indeks`, `gtin` or `kodGtu` are not checked, so a row that has only an index is still
     * dropped.
     */
    private static boolean isEmptyOrderRow(FakturaZamowienieWiersz row) {
        return row == null
                || (isBlank(row.getNazwa())
                        && row.getIlosc() == null
                        && row.getCenaNetto() == null
                        && row.getWartoscNetto() == null
                        && row.getKwotaVat() == null
                        && isBlank(row.getStawkaVat())
                        && isBlank(row.getJednostkaMiary()));
    }

    /**
     * Treating null as zero lets partially filled rows still contribute to the order total.
     */
    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * An id above zero goes to `performUpdate`. Anything else is created as a `DRAFT` stamped with
     * the context NIP.
     */
    @Override
    protected void performSave(FakturaDb model) throws Exception {
        if (model.getId() > 0) {
            performUpdate(model);
        } else {
            model.setLocalStatus(LocalStatus.DRAFT);
            // Like preProcessModel, the context NIP is set only when a context is present.
            Kontekst kontekst = getApplication().getKontekst();
            if (kontekst != null) {
                model.setKontekstNip(kontekst.getNip());
            }
            fakturaService.create(model);
        }
    }

    @Override
    protected void performUpdate(FakturaDb model) {
        fakturaService.update(model);
    }

    @Override
    protected String getNotificationTitle(boolean isCreate) {
        return isCreate ? "Wystawianie faktury zaliczkowej" : "Edycja faktury zaliczkowej";
    }

    @Override
    protected String getSuccessMessage(FakturaDb model, boolean isCreate) {
        return isCreate
            ? "Faktura zaliczkowa " + model.getNumerFaktury() + " została zapisana"
            : "Faktura zaliczkowa " + model.getNumerFaktury() + " została zaktualizowana";
    }

    @Override
    protected double getFormMaxWidth() {
        return 1150;
    }

    /**
     * Copies the seller identity, address, contact and correspondence address from the context.
     * The footer is filled in only when the model's own footer is null or blank. The registry data
     * becomes a one-element observable list only when the context has some registry text and the
     * model has no registries yet.
     */
    private void applyKontekstToModel(FakturaDb model, Kontekst kontekst) {
        model.setSprzedawcaNip(kontekst.getNip());
        model.setSprzedawcaNazwa(kontekst.getNazwa());
        model.setSprzedawcaAdresL1(kontekst.getAdresL1());
        model.setSprzedawcaAdresL2(kontekst.getAdresL2());
        model.setSprzedawcaAdresKodKraju(kontekst.getAdresKodKraju());
        model.setSprzedawcaAdresGln(kontekst.getAdresGln());
        model.ustawKontaktSprzedawcy(kontekst.getEmail(), kontekst.getTelefon());
        model.setSprzedawcaKorespL1(kontekst.getAdresKorespL1());
        model.setSprzedawcaKorespL2(kontekst.getAdresKorespL2());
        model.setSprzedawcaKorespKodKraju(kontekst.getAdresKorespKodKraju());
        if (model.getStopkaFaktury() == null || model.getStopkaFaktury().isBlank()) {
            model.setStopkaFaktury(kontekst.getStopkaFaktury());
        }
        if (hasKontekstRejestrData(kontekst)
                && (model.getRejestry() == null || model.getRejestry().isEmpty())) {
            model.setRejestry(FXCollections.observableArrayList(copyRejestr(kontekst)));
        }
    }

    // --- GUS and Auto Numbering Handlers ---

    private void handleGusDataRequest(String nip, java.util.function.Consumer<PodmiotGusDto> onDataReceived) {
        // Only the length is checked before any network call. A NIP shorter than 10 characters, or
        // a null NIP, is rejected with a warning.
        if (nip == null || nip.length() < 10) {
            getApplication().showNotification("Podano nieprawidłowy NIP", "Błąd walidacji", "warning");
            return;
        }

        // The future from `pobierzPodmiotGusDto` is joined inside the background task, so the UI
        // thread does not block. A null result is reported as "not found", not as an error.
        executeBackgroundTask(
            () -> gustawService.pobierzPodmiotGusDto(nip).join(),
            dto -> {
                if (dto != null) {
                    onDataReceived.accept(dto);
                    getApplication().showNotification("Pobrano dane podmiotu: " + dto.getNazwa(), "GUS", "info");
                } else {
                    getApplication().showNotification("Nie znaleziono podmiotu w GUS", "GUS", "warning");
                }
            },
            ex -> {
                // A `GusMultipleResultsException` anywhere in the cause chain is treated as a user
                // situation, asking for manual entry. Every other failure is logged and shown with
                // its message.
                if (GusMultipleResultsException.isInChain(ex)) {
                    getApplication().showNotification(
                            "Znaleziono wiele działalności dla tego NIP — wprowadź dane ręcznie",
                            "GUS", "warning");
                } else {
                    log.error("Błąd GUS", ex);
                    getApplication().showNotification("Błąd połączenia z GUS: " + ex.getMessage(), "Błąd GUS", "error");
                }
            },
            "Pobieranie danych z GUS..."
        );
    }

    private void handleAutoNumberRequest(java.util.function.Consumer<String> onNumberGenerated) {
        // Requires a context, because `getKontekst()` is dereferenced without a null check. No
        // error handler is passed, so failures are handled only by whatever
        // `executeBackgroundTask` does with a null handler.
        executeBackgroundTask(
            () -> schematNumeracjiService.generujPodgladNumeru(
                getApplication().getKontekst().getIdSchematNumeracji(),
                getApplication().getKontekst().getNip()
            ),
            numer -> {
                onNumberGenerated.accept(numer);
                getApplication().showNotification("Wygenerowano numer: " + numer, "Autonumeracja", "info");
            },
            null,
            "Generowanie numeru..."
        );
    }

    /**
     * A non-null, non-zero scheme id in the context selects that scheme by id. If that id is not
     * found, the result is empty, with no fallback. Only when the id is null or 0 does the method
     * look for the scheme with the fixed default name.
     */
    private Optional<SchematNumeracji> resolveActiveNumberingScheme() {
        Kontekst kontekst = getApplication() != null ? getApplication().getKontekst() : null;
        Integer selectedId = kontekst != null ? kontekst.getIdSchematNumeracji() : null;

        if (selectedId != null && selectedId != 0) {
            return schematNumeracjiService.pobierzSchematy().stream()
                .filter(scheme -> scheme.getId() == selectedId)
                .findFirst();
        }

        return schematNumeracjiService.pobierzSchematy().stream()
            .filter(scheme -> "Numer/Rok (00004/2026)".equals(scheme.getNazwa()))
            .findFirst();
    }

    /**
     * Copies the context's full name, KRS, REGON and BDO into a new registry entry, so the invoice
     * does not share the context's fields.
     */
    private FakturaRejestr copyRejestr(Kontekst source) {
        FakturaRejestr rejestr = new FakturaRejestr();
        rejestr.setPelnaNazwa(source.getRejestrPelnaNazwa());
        rejestr.setKrs(source.getRejestrKrs());
        rejestr.setRegon(source.getRejestrRegon());
        rejestr.setBdo(source.getRejestrBdo());
        return rejestr;
    }

    /**
     * Any one of the four registry fields having text is enough to copy the registry.
     */
    private boolean hasKontekstRejestrData(Kontekst kontekst) {
        return hasText(kontekst.getRejestrPelnaNazwa())
                || hasText(kontekst.getRejestrKrs())
                || hasText(kontekst.getRejestrRegon())
                || hasText(kontekst.getRejestrBdo());
    }

    /**
     * `hasText` is the exact negation of `isBlank` below. Both treat null and whitespace-only
     * strings the same way.
     */
    private boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
