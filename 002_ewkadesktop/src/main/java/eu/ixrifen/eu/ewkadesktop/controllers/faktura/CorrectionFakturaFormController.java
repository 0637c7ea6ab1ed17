/*
 * Drives the form for correction invoices: it opens a correction for editing, as a blank form, or
 * as a draft built from a chosen sales invoice, and it builds a CorrectionFakturaFormBuilder
 * around the active numbering scheme and a provider of the pre-correction state. On save, a
 * correction is first checked against the invoice it corrects: a contradictory or ambiguous
 * reference, a changed buyer identifier or a date before an earlier correction stops the save.
 * Only after these checks pass are the buyer-before-correction (Podmiot2K) data and the KSeF
 * reference written into the model. The base save then calls preProcessModel, which normalizes the
 * settlement delta, and performSave or performUpdate. GUS lookups, number previews and NBP rate
 * lookups run as background tasks and return through the callbacks in formActions.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormBuilder;
import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormController;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaCalculator;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.helpers.BuyerCorrectionPolicy;
import eu.ixrifen.eu.ewkadesktop.helpers.CorrectedInvoiceKsefRefresher;
import eu.ixrifen.eu.ewkadesktop.helpers.CorrectionBaselineReader;
import eu.ixrifen.eu.ewkadesktop.helpers.CorrectionDeltaCalculator;
import eu.ixrifen.eu.ewkadesktop.helpers.FakturaLookup;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceNumberingType;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.KorRozDeltaNormalizer;
import eu.ixrifen.eu.ewkadesktop.helpers.KorektyFaktury;
import eu.ixrifen.eu.ewkadesktop.helpers.KursNbpTekst;
import eu.ixrifen.eu.ewkadesktop.helpers.OdwolanieFakturyKorygowanej;
import eu.ixrifen.eu.ewkadesktop.helpers.StanPoKorektach;
import eu.ixrifen.eu.ewkadesktop.model.dto.KursNbp;
import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.KursWalutyDto;
import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.PodmiotGusDto;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.SchematNumeracji;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.PodmiotKMapper;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.GusMultipleResultsException;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.GustawService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.CurrencyConversionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SchematNumeracjiService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.scene.control.Alert;

import lombok.extern.slf4j.Slf4j;

/**
 * A singleton keeps buyerIdentityFixed and formBuilder across forms, so each prepare method resets
 * both before the form is built again.
 */
@Slf4j
@Singleton
public class CorrectionFakturaFormController extends AbstractFormController<FakturaDb, AbstractFormBuilder<FakturaDb>> {

    /**
     * Used only to check whether a correction carries original positions before the stanPrzed
     * flags are cleared on save.
     */
    private final CorrectionDeltaCalculator correctionDeltaCalculator = new CorrectionDeltaCalculator();

    /**
     * Recalculates invoice totals after KorRozDeltaNormalizer has rewritten the positions.
     */
    private final FakturaCalculator calculator = new FakturaCalculator();

    private final FakturaService fakturaService;

    private final PodmiotService podmiotService;

    private final ProduktService produktService;

    private final SlownikService slownikService;

    private final GustawService gustawService;

    private final SchematNumeracjiService schematNumeracjiService;

    /**
     * Set by each prepare method and read when the builder is created and in reconcilePodmiot2K.
     * It must be set before createFormBuilder runs, because the builder copies it once.
     */
    private boolean buyerIdentityFixed = true;

    /**
     * Optional injection: while this is null, supportsExchangeRate reports false and
     * handleExchangeRateRequest returns without doing anything.
     */
    @Inject(optional = true)
    private CurrencyConversionService currencyConversionService;

    /**
     * Callbacks the form builder calls; each one forwards to a handler in this controller, so the
     * builder does not need the services themselves.
     */
    private final FakturaActions formActions = new FakturaActions() {
        @Override
        public void fetchGusData(String nip, Consumer<PodmiotGusDto> onDataReceived) {
            handleGusDataRequest(nip, onDataReceived);
        }

        @Override
        public void autoNumberInvoice(Consumer<String> onNumberGenerated) {
            handleAutoNumberRequest(onNumberGenerated);
        }

        @Override
        public void checkNipStatus(String nip, Consumer<String> onStatus) {
            getApplication().showNotification("Funkcja sprawdzania statusu VAT nie jest jeszcze dostępna", "Info",
                    "info");
        }

        @Override
        public void notifyUser(String message, String title, String type) {
            getApplication().showNotification(message, title, type);
        }

        @Override
        public boolean supportsExchangeRate() {
            // The form can offer rate lookup only when a conversion service is present.
            return currencyConversionService != null;
        }

        @Override
        public void fetchExchangeRate(String currency, LocalDate date, Consumer<KursWalutyDto> onRate) {
            // Lookup for an explicit date: the model is passed as null, so the given date decides
            // the rate day.
            handleExchangeRateRequest(currency, null, date, onRate);
        }

        @Override
        public void fetchExchangeRateForInvoice(String currency, FakturaDb model, Consumer<KursWalutyDto> onRate) {
            // Lookup for the whole invoice: the date is passed as null, so the rate day comes from
            // the corrected invoice through dzienKursuNbp.
            handleExchangeRateRequest(currency, model, null, onRate);
        }
    };

    @Inject
    public CorrectionFakturaFormController(FakturaService fakturaService, PodmiotService podmiotService,
                                           ProduktService produktService, SlownikService slownikService,
                                           GustawService gustawService,
                                           SchematNumeracjiService schematNumeracjiService) {
        this.fakturaService = fakturaService;
        this.podmiotService = podmiotService;
        this.produktService = produktService;
        this.slownikService = slownikService;
        this.gustawService = gustawService;
        this.schematNumeracjiService = schematNumeracjiService;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
    }

    /**
     * Programowe ustawienie usługi kursów; zwykle pole wstrzykuje Guice
     * ({@code @Inject(optional = true)}).
     */
    void setCurrencyConversionService(CurrencyConversionService currencyConversionService) {
        this.currencyConversionService = currencyConversionService;
    }

    /**
     * Package-private access to the same callback object the builder receives.
     */
    FakturaActions formActions() {
        return formActions;
    }

    /**
     * Pobiera kurs NBP waluty obcej na podany dzień albo, gdy go brak,
     * na dzień kursu wyznaczony z faktury korygowanej.
     */
    void handleExchangeRateRequest(String currency, FakturaDb model, LocalDate dzienPozycji,
                                   Consumer<KursWalutyDto> onRate) {
        // Without a conversion service the request is dropped silently, and onRate is never
        // called.
        if (currencyConversionService == null) {
            return;
        }
        // Blank, null or PLN currency (in any letter case, with spaces around it) gets a warning
        // and no lookup.
        if (currency == null || currency.isBlank() || "PLN".equalsIgnoreCase(currency.trim())) {
            getApplication().showNotification("Kurs pobiera się tylko dla waluty obcej.", "Kursy walut", "warning");
            return;
        }
        // A rate day is needed: either the explicit date, or the date of the corrected invoice
        // from the model. Without either the user is asked to enter that date.
        if (dzienPozycji == null && (model == null || model.getDataFakturyKorygowanej() == null)) {
            getApplication().showNotification(
                    "Podaj datę wystawienia faktury korygowanej — korekta przelicza się kursem faktury korygowanej.",
                    "Kursy walut", "warning");
            return;
        }
        // Normalized once, so " eur " and "EUR" request and report the same code.
        String waluta = currency.trim().toUpperCase(Locale.ROOT);
        // Captured in a local so the background lambda uses the service present when the request
        // was made.
        CurrencyConversionService kursy = currencyConversionService;
        executeBackgroundTask(
                () -> {
                    // An explicit date wins; otherwise the service derives the day from the model,
                    // so dzienKursuNbp is only called for invoice-wide requests.
                    LocalDate dzien = dzienPozycji != null ? dzienPozycji : kursy.dzienKursuNbp(model);
                    return new PobranyKurs(dzien, kursy.kursNbpNaDzien(waluta, dzien));
                },
                pobrany -> {
                    // An empty result is a soft failure: a warning naming the currency and the
                    // day, and onRate is not called.
                    if (pobrany.kurs().isEmpty()) {
                        getApplication().showNotification(
                                "Nie udało się pobrać kursu NBP " + waluta + " na " + pobrany.dzien()
                                        + " — sprawdź połączenie z internetem albo wpisz kurs ręcznie.",
                                "Kursy walut", "warning");
                        return;
                    }
                    KursNbp kurs = pobrany.kurs().get();
                    KursWalutyDto dto = new KursWalutyDto();
                    dto.setWaluta(waluta);
                    dto.setKurs(kurs.kurs());
                    dto.setKursZDnia(kurs.zDnia().toString());
                    onRate.accept(dto);
                    getApplication().showNotification(
                            "Pobrano kurs NBP " + waluta
                                    + (dzienPozycji == null ? " faktury korygowanej: " : ": ")
                                    + KursNbpTekst.kursNbp(kurs) + ".",
                            "Kursy walut", "info");
                },
                ex -> {
                    log.error("Błąd pobierania kursu NBP do korekty", ex);
                    // Prefers the cause's message, because the error that reaches this handler may
                    // wrap the real failure.
                    String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                    getApplication().showNotification("Błąd pobierania kursu: " + msg, "Kursy walut", "error");
                },
                "Pobieranie kursu NBP...");
    }

    /**
     * Carries the day together with the result, so the failure message can name the day that was
     * tried.
     */
    private record PobranyKurs(LocalDate dzien, Optional<KursNbp> kurs) {
    }

    /**
     * Clearing formBuilder forces a new builder for this invoice. The buyer identifier is locked
     * only if the invoice already has one, and createMode is left as it was.
     */
    public void prepareEditInvoice(FakturaDb invoiceToEdit) {
        formBuilder = null;
        buyerIdentityFixed = hasBuyerIdentity(invoiceToEdit);
        setModel(invoiceToEdit);
    }

    /**
     * A blank correction has no buyer yet, so the identifier stays editable.
     */
    public void prepareNewCorrectionInvoice() {
        formBuilder = null;
        createMode = true;
        buyerIdentityFixed = false;
        setupForm(createNewModel());
    }

    /**
     * Otwiera formularz nowej korekty przygotowanej z wybranej faktury
     * (szkic buduje {@link #buildCorrectionDraft}).
     */
    public void prepareCorrectionFromInvoice(FakturaDb sourceInvoice) {
        // A draft copies its buyer from the source invoice, so the identifier starts locked.
        formBuilder = null;
        createMode = true;
        buyerIdentityFixed = true;
        setupForm(buildCorrectionDraft(sourceInvoice));
    }

    @Override
    protected AbstractFormBuilder<FakturaDb> createFormBuilder() {
        // A missing scheme only warns: the builder is still created, with a null scheme name and
        // pattern.
        Optional<SchematNumeracji> activeScheme = resolveActiveNumberingScheme();

        if (activeScheme.isEmpty()) {
            getApplication().showNotification("Ustaw schemat numeracji w konfiguracji kontekstu", "Brak schematu numeracji", "warning");
        }

        CorrectionFakturaFormBuilder builder = new CorrectionFakturaFormBuilder(
                podmiotService,
                produktService,
                slownikService,
                getApplication().getKontekst(),
                formActions,
                getApplication().getResourceBundle(),
                activeScheme.map(SchematNumeracji::getNazwa).orElse(null),
                activeScheme.map(SchematNumeracji::getWzor).orElse(null)
        );
        // Copies the flag set by the last prepare method; changing the field later does not affect
        // this builder.
        builder.setBuyerIdentityFixed(buyerIdentityFixed);
        // The pre-correction state is read on demand, through a lookup scoped to the seller of the
        // invoice passed in, not of the one loaded first.
        builder.setStanPrzedProvider(faktura -> CorrectionBaselineReader.stanPrzed(faktura, fakturaLookup(faktura)));
        return builder;
    }

    @Override
    protected FakturaDb createNewModel() {
        // A blank correction bound to the current context.
        return CorrectionDraftFactory.newCorrection(getApplication().getKontekst());
    }

    @Override
    protected void preProcessModel(FakturaDb model) {
        // Normalization failures do not block saving. The error is logged and the result is
        // treated as not normalized with no warnings, so totals are left unchanged.
        KorRozDeltaNormalizer.Wynik wynik;
        try {
            wynik = KorRozDeltaNormalizer.znormalizuj(model,
                    () -> CorrectionBaselineReader.stanPrzed(model, fakturaLookup(model)));
        } catch (RuntimeException ex) {
            log.warn("Nie udało się policzyć delty korekty rozliczeniowej ze stanów", ex);
            wynik = new KorRozDeltaNormalizer.Wynik(false, List.of());
        }
        // Totals are recalculated only when the normalizer changed positions, so hand-entered
        // totals of an untouched model stay as they are.
        if (wynik.znormalizowano()) {
            calculator.recalculateTotals(model);
        }
        wynik.ostrzezenia().forEach(o -> log.warn("Korekta rozliczeniowa {}: {}", model.getNumerFaktury(), o));
        // Base preprocessing runs last, on totals that have already been recalculated.
        super.preProcessModel(model);
    }

    @Override
    protected void performSave(FakturaDb model) throws Exception {
        // Runs before the create or update branch. The update branch runs it again inside
        // performUpdate, which changes nothing the second time.
        normalizeStanPrzedFlags(model);
        // A positive id means the invoice is already stored; new corrections always start as
        // drafts bound to the current context NIP, when a context is present.
        if (model.getId() > 0) {
            performUpdate(model);
            return;
        }

        // The status is set only on creation; updates keep whatever status the model had.
        model.setLocalStatus(LocalStatus.DRAFT);
        Kontekst kontekst = getApplication().getKontekst();
        if (kontekst != null) {
            model.setKontekstNip(kontekst.getNip());
        }
        fakturaService.create(model);
    }

    /**
     * Clears the stanPrzed flag on every position, but only when the delta calculator finds
     * original positions; a null model or a null position list is left alone.
     */
    private void normalizeStanPrzedFlags(FakturaDb model) {
        if (model == null || model.getPozycje() == null) {
            return;
        }
        if (correctionDeltaCalculator.originalPositions(model).isEmpty()) {
            // Bez pozycji pierwotnych flagi stanu przed zostają bez zmian.
            return;
        }
        model.getPozycje().forEach(p -> p.setStanPrzed(false));
    }

    @Override
    protected void performUpdate(FakturaDb model) {
        // The update path normalizes on its own as well, so a direct update gets the same flags as
        // a save.
        normalizeStanPrzedFlags(model);
        fakturaService.update(model);
    }

    @Override
    public void save(ActionEvent actionEvent) {
        // With no builder there is no model to check, and the base save handles that case.
        FakturaDb model = formBuilder != null ? formBuilder.getModel() : null;
        // Only correction kinds go through the pre-save checks; a failed check returns before the
        // base save starts.
        if (model != null && InvoiceTypeHelper.isCorrection(model.getRodzajFaktury())
                && !przygotujKorekteDoZapisu(model)) {
            return;
        }
        super.save(actionEvent);
    }

    /**
     * Sprawdza odwołanie do faktury korygowanej, identyfikator nabywcy i datę korekty.
     * Wszystkie wątpliwości i błędy odczytu kończą się wstrzymaniem zapisu.
     */
    private boolean przygotujKorekteDoZapisu(FakturaDb model) {
        // The checks run in a fixed order: contradiction, ambiguity, buyer identifier, date. The
        // model is changed only after all four pass, so a blocked save leaves it as the user
        // entered it.
        try {
            OdwolanieFakturyKorygowanej.Wynik odwolanie = resolveCorrectedInvoice(model);
            if (odwolanie.sprzeczne()) {
                getApplication().showAlert("Niezgodne dane faktury korygowanej", odwolanie.sprzecznosc(),
                        Alert.AlertType.WARNING);
                return false;
            }
            if (odwolanie.niejednoznaczne()) {
                getApplication().showAlert("Niejednoznaczna faktura korygowana", odwolanie.niejednoznacznosc(),
                        Alert.AlertType.WARNING);
                return false;
            }
            // May be null when no stored invoice matches; the checks below then allow the save.
            FakturaDb corrected = odwolanie.faktura();
            if (isBuyerIdentityChangeBlocked(model, corrected)) {
                getApplication().showAlert(
                        "Zmiana identyfikatora nabywcy niedozwolona",
                        "Nie można fakturą korygującą zmienić identyfikatora (NIP lub typu tożsamości) nabywcy. "
                                + "Taką zmianę wykonuje się przez wystawienie korekty \"do zera\" faktury pierwotnej, "
                                + "a następnie nowej faktury na właściwego nabywcę.",
                        Alert.AlertType.WARNING);
                return false;
            }
            if (isDataPrzedWystawionaKorekta(model, corrected)) {
                return false;
            }
            // Podmiot2K is settled before the KSeF reference is refreshed. Both write into the
            // model that the base save then stores.
            reconcilePodmiot2K(model, corrected, isBuyerCorrectionEnabled());
            refreshCorrectedInvoiceKsefReference(model);
            return true;
        } catch (RuntimeException ex) {
            log.warn("Nie udało się sprawdzić faktury korygowanej przed zapisem korekty", ex);
            getApplication().showAlert("Nie udało się sprawdzić faktury korygowanej",
                    "Nie udało się odczytać z bazy faktury korygowanej ani jej wcześniejszych korekt. "
                            + "Korekta nie została zapisana — spróbuj zapisać ją ponownie.",
                    Alert.AlertType.WARNING);
            return false;
        }
    }

    /**
     * Wyszukiwanie faktur w bazie w obrębie kontekstu i sprzedawcy korekty.
     */
    private FakturaLookup fakturaLookup(FakturaDb korekta) {
        // Both NIP values are captured when the lookup is created, and later changes to the
        // context do not affect it.
        String kontekstNip = kontekstNip();
        String sprzedawcaNip = sprzedawcaKorekty(korekta);
        return new FakturaLookup() {
            @Override
            public FakturaDb poNumerzeKsef(String numerKsef) {
                // Returns null for blank input or when no context is set; a non-null result comes
                // from a search within the context NIP only.
                return hasText(numerKsef) && kontekstNip != null
                        ? fakturaService.findByNumerKsef(numerKsef.trim(), kontekstNip) : null;
            }

            @Override
            public FakturaDb poNumerze(String numerFaktury) {
                // Several invoices can share a number; the corrected-invoice date of this
                // correction picks among them.
                return OdwolanieFakturyKorygowanej.wybierzPoNumerze(wszystkiePoNumerze(numerFaktury),
                        korekta != null ? korekta.getDataFakturyKorygowanej() : null);
            }

            @Override
            public List<FakturaDb> wszystkiePoNumerze(String numerFaktury) {
                // Searches by trimmed number, the correction's seller and the context; blank input
                // or no context gives an empty list.
                return hasText(numerFaktury) && kontekstNip != null
                        ? fakturaService.findAllByNumerFakturyAndSprzedawca(
                        numerFaktury.trim(), sprzedawcaNip, kontekstNip) : List.of();
            }

            @Override
            public boolean maWystawioneKorekty(FakturaDb faktura, FakturaDb biezaca) {
                // True when the invoice has a correction other than the current one that is
                // neither DRAFT nor ERROR. Without a context the answer is false.
                return kontekstNip != null
                        && KorektyFaktury.sprzedawcy(fakturaService, kontekstNip, faktura).stream()
                        .anyMatch(k -> k.getId() != biezaca.getId()
                                && k.getLocalStatus() != LocalStatus.DRAFT
                                && k.getLocalStatus() != LocalStatus.ERROR);
            }
        };
    }

    private String kontekstNip() {
        // Null when there is no application or no context.
        return getApplication() != null && getApplication().getKontekst() != null
                ? getApplication().getKontekst().getNip() : null;
    }

    private String sprzedawcaKorekty(FakturaDb korekta) {
        // A seller NIP on the correction wins; a missing or blank one falls back to the context
        // NIP.
        return korekta != null && hasText(korekta.getSprzedawcaNip())
                ? korekta.getSprzedawcaNip() : kontekstNip();
    }

    /**
     * Hands the refresher a search by number, seller and context that picks one match with the
     * same date rule as the lookup, and returns its result.
     */
    boolean refreshCorrectedInvoiceKsefReference(FakturaDb model) {
        return CorrectedInvoiceKsefRefresher.odswiez(model, (numer, sprzedawca, kontekst) ->
                OdwolanieFakturyKorygowanej.wybierzPoNumerze(
                        fakturaService.findAllByNumerFakturyAndSprzedawca(numer, sprzedawca, kontekst),
                        model.getDataFakturyKorygowanej()));
    }

    /**
     * The reference is resolved from the number, the KSeF number and the date of the corrected
     * invoice, within the correction's seller.
     */
    OdwolanieFakturyKorygowanej.Wynik resolveCorrectedInvoice(FakturaDb model) {
        return OdwolanieFakturyKorygowanej.ustal(model.getNumerFakturyKorygowanej(),
                model.getNumerKsefFakturyKorygowanej(), model.getDataFakturyKorygowanej(),
                sprzedawcaKorekty(model), fakturaLookup(model));
    }

    /**
     * Czy korekta zmienia identyfikator (NIP/typ tożsamości) nabywcy. Wzorcem jest
     * Podmiot2K modelu, a gdy go brak — nabywca faktury korygowanej. Bez wzorca
     * albo bez identyfikatora po korekcie zapis nie jest blokowany.
     */
    boolean isBuyerIdentityChangeBlocked(FakturaDb model, FakturaDb corrected) {
        // The baseline is the Podmiot2K data when the model has any; otherwise it is the corrected
        // invoice's buyer, which is null when that invoice is unknown.
        BuyerCorrectionPolicy.BuyerSnapshot before = new PodmiotKMapper().hasPodmiot2KData(model)
                ? podmiot2kSnapshot(model) : buyerSnapshot(corrected);
        if (before == null) {
            return false; // brak wzorca
        }
        BuyerCorrectionPolicy.BuyerSnapshot after = buyerSnapshot(model);
        // A buyer whose identity key is "NONE" has no identifier to compare.
        if ("NONE".equals(BuyerCorrectionPolicy.identityKey(after))) {
            return false; // brak identyfikatora do porównania
        }
        return BuyerCorrectionPolicy.identityChanged(before, after);
    }

    /**
     * Ustala Podmiot2K (dane nabywcy sprzed korekty). Przy zablokowanej zmianie
     * danych nabywcy przywraca je z faktury korygowanej i czyści Podmiot2K;
     * w przeciwnym razie, gdy Podmiot2K nie jest wypełniony, uzupełnia go z faktury
     * korygowanej tylko przy zmianie danych nabywcy.
     */
    void reconcilePodmiot2K(FakturaDb model, FakturaDb corrected, boolean buyerCorrectionEnabled) {
        // A locked identifier with buyer correction switched off means no buyer change is allowed.
        // The name and address are restored from the corrected invoice when it is known, and
        // Podmiot2K is always cleared.
        PodmiotKMapper podmiotKMapper = new PodmiotKMapper();
        if (buyerIdentityFixed && !buyerCorrectionEnabled) {
            if (corrected != null) {
                restoreBuyerFromCorrected(model, corrected);
            }
            podmiotKMapper.clearPodmiot2K(model);
            return;
        }

        // Podmiot2K data already in the model is kept and never overwritten from the corrected
        // invoice.
        if (podmiotKMapper.hasPodmiot2KData(model)) {
            return;
        }
        if (corrected == null) {
            // The warning appears only when the user switched on buyer correction on a locked
            // identifier; in all other cases a missing corrected invoice is passed over quietly.
            if (buyerIdentityFixed && buyerCorrectionEnabled) {
                getApplication().showNotification(
                        "Nie ustalono faktury korygowanej w systemie — dane nabywcy sprzed korekty (Podmiot2K) nie zostaną zapisane.",
                        "Korekta danych nabywcy", "warning");
            }
            return;
        }

        // Only a DATA_CHANGE outcome copies the old buyer into Podmiot2K; any other outcome clears
        // it, so no stale data stays in the model.
        BuyerCorrectionPolicy.Outcome outcome = BuyerCorrectionPolicy.classify(
                buyerSnapshot(corrected), buyerSnapshot(model));
        if (outcome == BuyerCorrectionPolicy.Outcome.DATA_CHANGE) {
            applyPodmiot2KFromBuyer(model, corrected);
        } else {
            podmiotKMapper.clearPodmiot2K(model);
        }
    }

    private boolean isBuyerCorrectionEnabled() {
        // False when no builder exists yet or when it is of another type.
        return formBuilder instanceof CorrectionFakturaFormBuilder correctionBuilder
                && correctionBuilder.isBuyerCorrectionEnabled();
    }

    private void restoreBuyerFromCorrected(FakturaDb model, FakturaDb corrected) {
        model.setNabywcaNazwa(corrected.getNabywcaNazwa());
        model.setNabywcaAdresL1(corrected.getNabywcaAdresL1());
        model.setNabywcaAdresL2(corrected.getNabywcaAdresL2());
        model.setNabywcaAdresKodKraju(corrected.getNabywcaAdresKodKraju());
    }

    private void applyPodmiot2KFromBuyer(FakturaDb model, FakturaDb source) {
        // The identifiers exclude each other, in this order: missing identifier, then NIP, then an
        // EU number (both prefix and number needed), then TIN. For example, a source with a blank
        // NIP but both EU fields set gets only the EU fields, and the NIP and TIN fields become
        // null.
        boolean useBrak = source.isNabywcaBrakId();
        boolean useNip = !useBrak && hasText(source.getNabywcaNip());
        boolean useUe = !useBrak && !useNip
                && hasText(source.getNabywcaPrefiksUe()) && hasText(source.getNabywcaNrVatUe());
        boolean useTin = !useBrak && !useNip && !useUe && hasText(source.getNabywcaNrId());

        model.setPodmiot2KBrakId(useBrak);
        model.setPodmiot2KNip(useNip ? source.getNabywcaNip() : null);
        model.setPodmiot2KPrefiksUe(useUe ? source.getNabywcaPrefiksUe() : null);
        model.setPodmiot2KNrVatUe(useUe ? source.getNabywcaNrVatUe() : null);
        model.setPodmiot2KNrId(useTin ? source.getNabywcaNrId() : null);
        model.setPodmiot2KKodKrajuTin(useTin ? source.getNabywcaKodKrajuTin() : null);
        // A blank source name falls back to the buyer name now in the model, so Podmiot2K always
        // gets some name when either one has it.
        model.setPodmiot2KNazwa(hasText(source.getNabywcaNazwa()) ? source.getNabywcaNazwa() : model.getNabywcaNazwa());
        model.setPodmiot2KIdNabywcy(source.getNabywcaIdNabywcy());
        model.setPodmiot2KAdresKodKraju(source.getNabywcaAdresKodKraju());
        model.setPodmiot2KAdresL1(source.getNabywcaAdresL1());
        model.setPodmiot2KAdresL2(source.getNabywcaAdresL2());
        model.setPodmiot2KAdresGln(source.getNabywcaAdresGln());
    }

    /**
     * Czy model niesie tożsamość nabywcy. Decyduje o domyślnej blokadzie
     * identyfikatora nabywcy w {@link CorrectionFakturaFormBuilder}.
     */
    private boolean hasBuyerIdentity(FakturaDb model) {
        // Any single identifier is enough: a NIP, an EU prefix together with its number, a TIN, or
        // the missing-identifier flag. Null gives false.
        return model != null && (hasText(model.getNabywcaNip())
                || hasText(model.getNabywcaPrefiksUe()) && hasText(model.getNabywcaNrVatUe())
                || hasText(model.getNabywcaNrId())
                || model.isNabywcaBrakId());
    }

    /**
     * Snapshot of the buyer before correction, in the same field order as buyerSnapshot, so the
     * two can be compared.
     */
    private static BuyerCorrectionPolicy.BuyerSnapshot podmiot2kSnapshot(FakturaDb model) {
        return new BuyerCorrectionPolicy.BuyerSnapshot(
                model.getPodmiot2KNip(), model.getPodmiot2KPrefiksUe(), model.getPodmiot2KNrVatUe(),
                model.getPodmiot2KNrId(), model.getPodmiot2KKodKrajuTin(), model.isPodmiot2KBrakId(),
                model.getPodmiot2KNazwa(), model.getPodmiot2KAdresL1(), model.getPodmiot2KAdresL2(),
                model.getPodmiot2KAdresKodKraju(), model.getPodmiot2KIdNabywcy(),
                model.getPodmiot2KAdresGln());
    }

    /**
     * Null in gives null out; callers read that as having no baseline.
     */
    private static BuyerCorrectionPolicy.BuyerSnapshot buyerSnapshot(FakturaDb faktura) {
        if (faktura == null) {
            return null;
        }
        return new BuyerCorrectionPolicy.BuyerSnapshot(
                faktura.getNabywcaNip(), faktura.getNabywcaPrefiksUe(), faktura.getNabywcaNrVatUe(),
                faktura.getNabywcaNrId(), faktura.getNabywcaKodKrajuTin(), faktura.isNabywcaBrakId(),
                faktura.getNabywcaNazwa(), faktura.getNabywcaAdresL1(), faktura.getNabywcaAdresL2(),
                faktura.getNabywcaAdresKodKraju(), faktura.getNabywcaIdNabywcy(),
                faktura.getNabywcaAdresGln());
    }

    @Override
    protected String getNotificationTitle(boolean isCreate) {
        return isCreate ? "Wystawianie korekty" : "Edycja korekty";
    }

    @Override
    protected String getSuccessMessage(FakturaDb model, boolean isCreate) {
        // The message differs only by verb, created or updated, and includes the invoice number.
        return isCreate
                ? "Faktura korygująca " + model.getNumerFaktury() + " została zapisana"
                : "Faktura korygująca " + model.getNumerFaktury() + " została zaktualizowana";
    }

    @Override
    protected double getFormMaxWidth() {
        return 1150;
    }

    private void handleGusDataRequest(String nip, Consumer<PodmiotGusDto> onDataReceived) {
        // Only the length is checked here; anything shorter than ten characters, or null, never
        // reaches GUS.
        if (nip == null || nip.length() < 10) {
            getApplication().showNotification("Podano nieprawidłowy NIP", "Błąd walidacji", "warning");
            return;
        }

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
                    // Several registered businesses for one NIP is reported as a warning and not
                    // logged as an error.
                    if (GusMultipleResultsException.isInChain(ex)) {
                        getApplication().showNotification(
                                "Znaleziono wiele działalności dla tego NIP — wprowadź dane ręcznie",
                                "GUS", "warning");
                        return;
                    }
                    log.error("Błąd GUS", ex);
                    getApplication().showNotification("Błąd połączenia z GUS: " + ex.getMessage(), "Błąd GUS", "error");
                },
                "Pobieranie danych z GUS..."
        );
    }

    /**
     * Asks for a number preview for the context's scheme and NIP, of the correction kind. The
     * callback receives whatever the service returns.
     */
    private void handleAutoNumberRequest(Consumer<String> onNumberGenerated) {
        executeBackgroundTask(
                () -> schematNumeracjiService.generujPodgladNumeru(
                        getApplication().getKontekst().getIdSchematNumeracji(),
                        getApplication().getKontekst().getNip(),
                        InvoiceNumberingType.KOREKTA.discriminator()
                ),
                number -> {
                    onNumberGenerated.accept(number);
                    getApplication().showNotification("Wygenerowano numer: " + number, "Autonumeracja", "info");
                },
                null,
                "Generowanie numeru..."
        );
    }

    private Optional<SchematNumeracji> resolveActiveNumberingScheme() {
        var kontekst = getApplication() != null ? getApplication().getKontekst() : null;
        Integer selectedId = kontekst != null ? kontekst.getIdSchematNumeracji() : null;

        // A null or zero id counts as no selection and leads to the fallback by scheme name.
        if (selectedId != null && selectedId != 0) {
            return schematNumeracjiService.pobierzSchematy().stream()
                    .filter(s -> s.getId() == selectedId)
                    .findFirst();
        }

        // Without a selection, the scheme with this exact name is used, if present.
        return schematNumeracjiService.pobierzSchematy().stream()
                .filter(s -> "Numer/Rok (00004/2026)".equals(s.getNazwa()))
                .findFirst();
    }

    /**
     * Szkic nowej korekty z faktury sprzedaży. Przy znanym kontekście pozycje
     * wychodzą ze stanu po wcześniejszych korektach ({@link StanPoKorektach}),
     * a użytkownik dostaje ostrzeżenia o problemach tego stanu.
     */
    FakturaDb buildCorrectionDraft(FakturaDb sourceInvoice) {
        // Without a source invoice or a context, the draft is built without the state after
        // earlier corrections and no warnings are shown.
        Kontekst kontekst = getApplication().getKontekst();
        if (sourceInvoice == null || kontekst == null) {
            return CorrectionDraftFactory.fromInvoice(sourceInvoice, kontekst, LocalDate.now());
        }
        // Positions start from the state after the seller's earlier corrections of this invoice;
        // warnings are shown before the form opens.
        StanPoKorektach.Wynik stan = StanPoKorektach.ustal(sourceInvoice,
                KorektyFaktury.zPozycjami(fakturaService, kontekst.getNip(), sourceInvoice));
        ostrzezOStanie(stan);
        return CorrectionDraftFactory.fromInvoice(sourceInvoice, stan, kontekst, LocalDate.now());
    }

    /**
     * Blokuje zapis korekty, której data wystawienia koliduje z wcześniejszymi
     * korektami faktury korygowanej.
     */
    boolean isDataPrzedWystawionaKorekta(FakturaDb model, FakturaDb corrected) {
        Kontekst kontekst = getApplication().getKontekst();
        // Without a known corrected invoice or a context there is nothing to compare against, so
        // the save is allowed.
        if (corrected == null || kontekst == null) {
            return false;
        }
        // A null result means the date fits among the earlier corrections; any text is shown as
        // the reason for blocking.
        String problem = StanPoKorektach.problemDaty(
                KorektyFaktury.sprzedawcy(fakturaService, kontekst.getNip(), corrected),
                model.getDataWystawienia());
        if (problem == null) {
            return false;
        }
        getApplication().showAlert("Data korekty przed wcześniejszą korektą", problem, Alert.AlertType.WARNING);
        return true;
    }

    /** Ostrzeżenia o problemach stanu przed korektą i o niewysłanych szkicach korekt. */
    private void ostrzezOStanie(StanPoKorektach.Wynik stan) {
        // When the state could not be settled, the draft uses the original positions, and the user
        // is told to check the amounts.
        if (stan.problem() != null) {
            getApplication().showAlert("Sprawdź stan przed korektą", stan.problem()
                            + " Program przyjął pozycje faktury pierwotnej — sprawdź kwoty korekty przed zapisem.",
                    Alert.AlertType.WARNING);
        }
        // One draft and several drafts get separate singular and plural messages; with no drafts
        // no alert appears.
        if (stan.szkice().size() == 1) {
            getApplication().showAlert("Faktura ma szkic korekty",
                    "Szkic korekty " + stan.numerySzkicow() + " nie został wysłany, więc nowa korekta go nie uwzględnia. "
                            + "Wyślij go albo usuń, zanim wyślesz tę korektę.",
                    Alert.AlertType.WARNING);
        } else if (stan.szkice().size() > 1) {
            getApplication().showAlert("Faktura ma szkice korekty",
                    "Szkice korekty " + stan.numerySzkicow() + " nie zostały wysłane, więc nowa korekta ich nie uwzględnia. "
                            + "Wyślij je albo usuń, zanim wyślesz tę korektę.",
                    Alert.AlertType.WARNING);
        }
    }

    /**
     * Whitespace-only strings count as empty.
     */
    private boolean hasText(String value) {
        return value != null && !value.isBlank();
    }
}
