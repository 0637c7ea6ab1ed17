/*
 * Drives the form for settlement (ROZ) invoices, which subtract earlier advance invoices from the
 * amount due. The form builder gets the numbering scheme, the context's settleable advances and a
 * settlement preview, and reports GUS lookups and auto-numbering back through an actions adapter.
 * Before saving, preProcessModel recalculates totals and normalizeRoz stores its advance-reading
 * results in fields. confirmBeforeSave then reads those fields, so it depends on normalizeRoz
 * having run for the same model first. performSave creates a new record as a draft, or updates it
 * when the model already has a positive id.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormBuilder;
import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormController;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaCalculator;
import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.helpers.AdvanceBreakdownReader;
import eu.ixrifen.eu.ewkadesktop.helpers.AdvanceInvoiceKsefRefresher;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoicePriceHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.RozHeaderNormalizer;
import eu.ixrifen.eu.ewkadesktop.helpers.RozSettlementPreview;
import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.PodmiotGusDto;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRejestr;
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
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import lombok.extern.slf4j.Slf4j;

/**
 * Controller odpowiedzialny za wystawianie faktur rozliczeniowych (ROZ).
 * 
 * Zarzadza cyklem zycia formularza rozliczenia:
 * <ul>
 *   <li>Przygotowanie formularza (nowa faktura, edycja, faktura podobna)</li>
 *   <li>Obsluga przeliczania sum i rozliczenia zaliczek</li>
 *   <li>Zapis faktury jako szkicu (DRAFT)</li>
 * </ul>
 */
@Slf4j
@Singleton
public class RozFakturaFormController extends AbstractFormController<FakturaDb, AbstractFormBuilder<FakturaDb>> {
    
    private final FakturaService fakturaService;
    private final PodmiotService podmiotService;
    private final ProduktService produktService;
    private final SlownikService slownikService;
    private final GustawService gustawService;
    private final SchematNumeracjiService schematNumeracjiService;
    /**
     * Created here rather than injected; preProcessModel and confirmBeforeSave both use it to
     * recompute the model's totals.
     */
    private final FakturaCalculator calculator = new FakturaCalculator();

    /**
     * Outcome of decyzjaZapisu: ZAPISZ saves silently, ZATRZYMAJ blocks the save, BEZ_ROZLICZENIA
     * and POTWIERDZ ask the user first.
     */
    enum DecyzjaZapisu { ZAPISZ, ZATRZYMAJ, BEZ_ROZLICZENIA, POTWIERDZ }

    /**
     * The three questions confirmBeforeSave can ask; a false answer from either boolean method
     * cancels the save.
     */
    interface PytaniaOZapis {

        void zatrzymanie(String tresc);

        boolean zapisBezRozliczenia(String tresc);

        boolean potwierdzenie(String tresc);
    }

    /**
     * Not final and package-private, so another PytaniaOZapis can be set from the same package;
     * confirmBeforeSave only reaches the dialogs through this field.
     */
    PytaniaOZapis pytania = new OknaPytan();

    // Adapter dla akcji formularza - deleguje zadania do odpowiednich serwisow
    private final FakturaActions formActions = new FakturaActions() {
            /**
             * Obsluga zdarzenia pobrania danych z GUS.
             */
        @Override
        public void fetchGusData(String nip, Consumer<PodmiotGusDto> onDataReceived) {
            // GUS requests from the form go to handleGusDataRequest, which validates the NIP and
            // fetches in the background.
            handleGusDataRequest(nip, onDataReceived);
        }
        
            /**
             * Obsluga zdarzenia automatycznego nadawania numeru faktury.
             */
        @Override
        public void autoNumberInvoice(Consumer<String> onNumberGenerated) {
            // The generated number comes back to the form through the callback, not as a return
            // value.
            handleAutoNumberRequest(onNumberGenerated);
        }
        
            @Override
            public void checkNipStatus(String nip, Consumer<String> onStatus) {
                getApplication().showNotification("Funkcja sprawdzania statusu VAT nie jest jeszcze dostępna", "Info", "info");
        }

        @Override
        public void notifyUser(String message, String title, String type) {
            // Lets the form builder show notifications without holding a reference to the
            // application.
            getApplication().showNotification(message, title, type);
        }
    };

    /**
     * Tworzy nowy controller faktury rozliczeniowej.
     * 
     * @param fakturaService serwis zarządzający fakturami
     * @param podmiotService serwis zarządzający podmiotami
     * @param produktService serwis zarządzający produktami
     * @param slownikService serwis słowników systemowych
     * @param gustawService serwis integracji z rejestrami GUS
     * @param schematNumeracjiService serwis schematów numeracji dokumentów
     */
    @Inject
    public RozFakturaFormController(FakturaService fakturaService, PodmiotService podmiotService,
                                  ProduktService produktService, SlownikService slownikService,
                                  GustawService gustawService, SchematNumeracjiService schematNumeracjiService) {
        super();
        this.fakturaService = fakturaService;
        this.podmiotService = podmiotService;
        this.produktService = produktService;
        this.slownikService = slownikService;
        this.gustawService = gustawService;
        this.schematNumeracjiService = schematNumeracjiService;
    }

    // --- Metody publiczne ---

    /**
     * Przygotowuje formularz do utworzenia nowej faktury rozliczeniowej.
     */
    public void prepareNewRozInvoice() { 
        // Clearing the builder means the next setup builds a fresh one, so the numbering scheme
        // and the advance list are read again.
        this.formBuilder = null; // Wymuszenie nowego buildera
        createMode = true;
        setupForm(createNewModel());
    }

    /**
     * Unlike the two create paths, this does not set createMode and hands the existing record to
     * setModel unchanged.
     */
    public void prepareEditInvoice(FakturaDb invoiceToEdit) {
        this.formBuilder = null; // Wymuszenie nowego buildera
        setModel(invoiceToEdit);
    }
 

    /**
     * Otwiera formularz jako szkic na bazie istniejącej faktury ROZ.
     */
    public void prepareSimilarRozInvoice(FakturaDb source) {
        this.formBuilder = null; // Wymuszenie nowego buildera
        createMode = true;
        // The form opens on a copied draft, not on the source record, so saving never changes the
        // source invoice.
        setupForm(buildSimilarRozDraft(source));
    }

    FakturaDb buildSimilarRozDraft(FakturaDb source) {
        // A null source gives the same defaults as a new invoice.
        FakturaDb draft = createNewModel();
        if (source == null) {
            return draft;
        }

        SimilarInvoiceDraftSupport.copyCommonFields(source, draft);
        // Set after the common fields are copied, so the draft is always ROZ whatever type the
        // copy brought over.
        draft.setRodzajFaktury("ROZ");
        SimilarInvoiceDraftSupport.markAsDraft(draft);
        return draft;
    }

    // --- Implementacja AbstractFormController ---

    /**
     * Tworzy builder formularza dla faktur rozliczeniowych.
     * 
     * @return skonfigurowany builder formularza ROZ
     */
    @Override
    protected AbstractFormBuilder<FakturaDb> createFormBuilder() {
        // A missing scheme only warns; the builder is still built, with null scheme name and
        // pattern.
        Optional<SchematNumeracji> activeScheme = resolveActiveNumberingScheme();
        if (activeScheme.isEmpty()) {
            getApplication().showNotification("Ustaw schemat numeracji w konfiguracji kontekstu", "Brak schematu numeracji", "warning");
        }

        Kontekst kontekst = getApplication().getKontekst();
        // Without a context there is no NIP to search by, so the advance picker starts empty.
        List<FakturaDb> advances = kontekst != null
                ? fakturaService.findSettleableAdvanceInvoices(kontekst.getNip())
                : List.of();

        return new RozFakturaFormBuilder(podmiotService, produktService, slownikService,
                kontekst,
                formActions,
                getApplication().getResourceBundle(),
                activeScheme.map(SchematNumeracji::getNazwa).orElse(null),
                activeScheme.map(SchematNumeracji::getWzor).orElse(null),
                advances,
                this::podgladRozliczenia);
    }

    /** Podgląd rozliczenia zaliczek dla dialogu. */
    RozSettlementPreview.Podglad podgladRozliczenia(FakturaDb model) {
        // Builds a fresh lookup on each call, so the preview uses the context NIP current at that
        // moment.
        return RozSettlementPreview.policz(model, zaliczkaLookup());
    }

    /**
     * Tworzy nowy model faktury rozliczeniowej z domyślnymi wartościami.
     * 
     * @return nowy model faktury ROZ
     */
    @Override
    protected FakturaDb createNewModel() {
        FakturaDb f = new FakturaDb();
        // New settlement invoices start in PLN and as type ROZ; seller data is copied only when a
        // context is present.
        f.setKodWaluty("PLN");
        f.setRodzajFaktury("ROZ"); // Typ faktury rozliczeniowej
        if (getApplication().getKontekst() != null) {
            f.setKontekstNip(getApplication().getKontekst().getNip());
            applyKontekstToModel(f, getApplication().getKontekst());
        }
        return f;
    }

    /**
     * Przetwarza model przed zapisem — przelicza sumy i normalizuje kwoty zaliczek.
     * 
     * @param model model faktury do przetworzenia
     */
    @Override
    protected void preProcessModel(FakturaDb model) {
        // Totals are recalculated before advances are normalized, so normalizeRoz starts from
        // current line sums.
        calculator.recalculateTotals(model);
        normalizeRoz(model);

        // Zaliczka ma juz numer KSeF: referencja do jej lokalnego numeru
        // zostaje zamieniona na numer KSeF.
        if (zaliczkiZdublowane.isEmpty() && AdvanceInvoiceKsefRefresher.odswiez(model, this::zaliczkaPoNumerze)) {
            log.info("Faktura rozliczeniowa {}: zaliczka ma już numer KSeF — referencja przeniesiona na numer KSeF",
                    model.getNumerFaktury());
        }

        // An id of zero or below marks an unsaved record: it gets the context NIP, when there is
        // one, and DRAFT status.
        if (model.getId() <= 0) {
            Kontekst kontekst = getApplication() != null ? getApplication().getKontekst() : null;
            if (kontekst != null) {
                model.setKontekstNip(kontekst.getNip());
            }
            model.setLocalStatus(LocalStatus.DRAFT);
        }
    }

    /** Porządkuje kwoty rozliczeń zaliczek i zapamiętuje wynik dla decyzji o zapisie. */
    void normalizeRoz(FakturaDb model) {
        // Stores the duplicate and unsplit lists in fields because decyzjaZapisu and the dialog
        // texts read them later.
        AdvanceBreakdownReader.Odczyt odczyt = AdvanceBreakdownReader.przeczytaj(model, zaliczkaLookup());
        zaliczkiZdublowane = odczyt.zdublowane();
        zaliczkiBezPodzialu = odczyt.bezPodzialu();

        // With a duplicate, the header is left as it is and the earlier result is cleared, so
        // decyzjaZapisu returns ZATRZYMAJ.
        if (!zaliczkiZdublowane.isEmpty()) {
            // Zaliczka wskazana kilka razy — rozliczenie nie jest stosowane.
            rozliczenieZastosowane = false;
            ostrzezeniaRozliczenia = List.of();
            return;
        }

        // The normalizer only receives the per-advance splits read above; its flag and warnings
        // decide between ZAPISZ, BEZ_ROZLICZENIA and POTWIERDZ.
        RozHeaderNormalizer.Wynik wynik = RozHeaderNormalizer.znormalizuj(model, odczyt.podzialy());
        rozliczenieZastosowane = wynik.znormalizowano();
        ostrzezeniaRozliczenia = wynik.ostrzezenia();
    }

    /** Pyta użytkownika tylko wtedy, gdy rozliczenie zaliczek tego wymaga. */
    @Override
    protected boolean confirmBeforeSave(FakturaDb model) {
        // The switch covers all four DecyzjaZapisu values, so every outcome yields a boolean;
        // ZATRZYMAJ shows its warning and then always gives false.
        boolean zapisz = switch (decyzjaZapisu(model)) {
            case ZAPISZ -> true;
            case ZATRZYMAJ -> { pytania.zatrzymanie(trescZatrzymania()); yield false; }
            case BEZ_ROZLICZENIA -> pytania.zapisBezRozliczenia(trescBezRozliczenia(model));
            case POTWIERDZ -> pytania.potwierdzenie(trescPotwierdzenia(model));
        };
        // On cancel the totals are recalculated so the form does not keep the amounts left by
        // normalizeRoz.
        if (!zapisz) {
            // Rezygnacja: ponowne przeliczenie sum modelu.
            calculator.recalculateTotals(model);
        }
        return zapisz;
    }

    /** Zdublowanie zaliczki zatrzymuje zapis; nierozliczone zaliczki i ostrzeżenia wymagają decyzji użytkownika. */
    DecyzjaZapisu decyzjaZapisu(FakturaDb model) {
        // Duplicates win over every other condition, even when the other lists would allow saving.
        if (!zaliczkiZdublowane.isEmpty()) {
            return DecyzjaZapisu.ZATRZYMAJ;
        }
        // Advances count as present if any of the three lists is non-empty: KSeF references, local
        // advance numbers or partial advances.
        boolean saZaliczki = !model.getFakturyZaliczkoweKsef().isEmpty()
                || !model.getFakturyZaliczkowe().isEmpty()
                || !model.getZaliczkiCzesciowe().isEmpty();
        // Example: one local advance listed but the normalizer reports nothing applied, so the
        // result is BEZ_ROZLICZENIA. With no advances and no warnings the result is ZAPISZ; with
        // warnings but an applied settlement it is POTWIERDZ.
        if (saZaliczki && !rozliczenieZastosowane) {
            return DecyzjaZapisu.BEZ_ROZLICZENIA;
        }
        return ostrzezeniaRozliczenia.isEmpty() ? DecyzjaZapisu.ZAPISZ : DecyzjaZapisu.POTWIERDZ;
    }

    String trescZatrzymania() {
        // Lists each duplicated advance on its own bullet line, taken from the last normalizeRoz
        // result.
        return "Ta sama faktura zaliczkowa jest wskazana więcej niż raz:\n• "
                + String.join("\n• ", zaliczkiZdublowane)
                + "\n\nKażde wskazanie odjęłoby ją od faktury osobno. Usuń powtórzony wiersz w sekcji "
                + "„Faktury zaliczkowe (rozliczane)” i zapisz fakturę ponownie.";
    }

    String trescBezRozliczenia(FakturaDb model) {
        // Names the advances that could not be split when there are any; otherwise it falls back
        // to the normalizer warnings joined by new lines.
        String przyczyna = zaliczkiBezPodzialu.isEmpty()
                ? String.join("\n", ostrzezeniaRozliczenia)
                : "Program nie może odjąć:\n• " + String.join("\n• ", zaliczkiBezPodzialu);
        return przyczyna
                + "\n\nPo zapisie faktura zostanie szkicem z pełną kwotą do zapłaty "
                + kwota(model.getKwotaOgol(), model)
                + ", bez odjęcia zaliczek. Takiego szkicu program nie wyśle do KSeF, dopóki zaliczki "
                + "nie zostaną rozliczone."
                + "\n\nWskaż fakturę zaliczkową z listy „Wybierz wystawioną fakturę zaliczkową”"
                + " (przycisk „Dodaj z listy”). Fakturę zaliczkową wystawioną w KSeF w innym programie "
                + "najpierw pobierz przez „Pobierz z KSeF”. Zaliczek wystawionych poza KSeF i poza "
                + "programem, w innej walucie niż faktura rozliczeniowa albo w stawkach innych niż "
                + "23%, 8%, 5%, 0% kraj i zw program na razie nie rozlicza.";
    }

    String trescPotwierdzenia(FakturaDb model) {
        // Warnings are separated by blank lines, followed by the amount left to pay after
        // settlement.
        return String.join("\n\n", ostrzezeniaRozliczenia)
                + "\n\nKwota pozostała do zapłaty (P_15) po rozliczeniu: "
                + kwota(model.getKwotaOgol(), model)
                + ".\n\nZapisać fakturę z takim rozliczeniem?";
    }

    /**
     * Adds the currency code after the formatted amount, for example " PLN" for a PLN invoice, and
     * adds nothing when the code is null.
     */
    private static String kwota(BigDecimal kwota, FakturaDb model) {
        return InvoicePriceHelper.formatMoneyPl(kwota)
                + (model.getKodWaluty() == null ? "" : " " + model.getKodWaluty());
    }

    /**
     * The JavaFX dialogs behind PytaniaOZapis; each one is owned by the form window when a stage
     * is available.
     */
    private final class OknaPytan implements PytaniaOZapis {

        @Override
        public void zatrzymanie(String tresc) {
            Alert alert = Dialogi.alert(Alert.AlertType.WARNING,
                    "Zaliczka wskazana kilka razy",
                    "Faktura rozliczeniowa nie została zapisana", tresc);
            nadFormularzem(alert);
            alert.showAndWait();
        }

        @Override
        public boolean zapisBezRozliczenia(String tresc) {
            // Uses custom buttons instead of OK and Cancel so each choice states what it does.
            ButtonType zapisz = new ButtonType("Zapisz szkic bez rozliczenia", ButtonBar.ButtonData.OK_DONE);
            ButtonType wroc = new ButtonType("Wróć do formularza", ButtonBar.ButtonData.CANCEL_CLOSE);
            Alert alert = Dialogi.alert(Alert.AlertType.WARNING,
                    "Zaliczki nie zostaną rozliczone", "Program nie może odjąć zaliczek od tej faktury",
                    tresc, zapisz, wroc);
            ((Button) alert.getDialogPane().lookupButton(zapisz)).setDefaultButton(false);
            ((Button) alert.getDialogPane().lookupButton(wroc)).setDefaultButton(true);
            // Making "back" the default means pressing Enter returns to the form instead of saving
            // without settlement.
            nadFormularzem(alert);
            // Only the save button counts as yes; closing the window gives an empty result, which
            // means no.
            return alert.showAndWait().filter(zapisz::equals).isPresent();
        }

        @Override
        public boolean potwierdzenie(String tresc) {
            Alert alert = Dialogi.potwierdzenie("Sprawdź rozliczenie zaliczek",
                    "Rozliczenie zaliczek wymaga uwagi", tresc);
            nadFormularzem(alert);
            // Only OK confirms; Cancel or closing the dialog returns false.
            return alert.showAndWait().filter(ButtonType.OK::equals).isPresent();
        }

        private void nadFormularzem(Alert alert) {
            if (getCurrentStage() != null) {
                alert.initOwner(getCurrentStage());
            }
        }
    }

    /**
     * Both lookups search within the current context's NIP and return null when the number or the
     * NIP is missing.
     */
    private AdvanceBreakdownReader.ZaliczkaLookup zaliczkaLookup() {
        return new AdvanceBreakdownReader.ZaliczkaLookup() {

            // Read once, when the lookup is created, so a lookup object keeps the NIP it started
            // with.
            String kontekstNip = getApplication() != null && getApplication().getKontekst() != null
                    ? getApplication().getKontekst().getNip()
                    : null;

            @Override
            public FakturaDb poNumerzeKsef(String numerKsef) {
                return numerKsef != null && kontekstNip != null
                        ? fakturaService.findByNumerKsef(numerKsef, kontekstNip)
                        : null;
            }

            @Override
            public FakturaDb poNumerze(String numerFaktury) {
                return zaliczkaPoNumerze(numerFaktury);
            }
        };
    }

    /** Zaliczka z lokalnych faktur kontekstu po wystawionym numerze. */
    private FakturaDb zaliczkaPoNumerze(String numerFaktury) {
        // Unlike zaliczkaLookup, this reads the context NIP again on every call;
        // AdvanceInvoiceKsefRefresher uses it through a method reference.
        String kontekstNip = getApplication() != null && getApplication().getKontekst() != null
                ? getApplication().getKontekst().getNip()
                : null;
        return numerFaktury != null && kontekstNip != null
                ? fakturaService.findAdvanceInvoiceByNumber(numerFaktury, kontekstNip)
                : null;
    }

    /**
     * Results of the last normalizeRoz call. They start as empty lists and false, and a duplicate
     * clears the warnings and the applied flag.
     */
    private List<String> ostrzezeniaRozliczenia = List.of();
    private List<String> zaliczkiBezPodzialu = List.of();
    private List<String> zaliczkiZdublowane = List.of();
    private boolean rozliczenieZastosowane;

    // --- Zapis i walidacja ---

    List<String> ostrzezeniaRozliczenia() {
        return ostrzezeniaRozliczenia;
    }

    @Override
    protected void performSave(FakturaDb model) throws Exception {
        // A positive id means the record already exists, so this goes to update and skips the
        // draft setup below.
        if (model.getId() > 0) {
            performUpdate(model);
            return;
        }
        
        model.setLocalStatus(LocalStatus.DRAFT);
        // Like preProcessModel, the context NIP is set only when a context is present.
        Kontekst kontekst = getApplication().getKontekst();
        if (kontekst != null) {
            model.setKontekstNip(kontekst.getNip());
        }

        // New records are always created as DRAFT, even if the form set another status.
        fakturaService.create(model);
    }

    /**
     * Obsluga akcji aktualizacji danych.
     */
    @Override
    protected void performUpdate(FakturaDb model) {
        fakturaService.update(model);
    }

    /**
     * Pobiera tytul powiadomienia dla operacji zapisu/aktualizacji.
     * 
     * @param isCreate czy jest to operacja tworzenia
     * @return tytul powiadomienia
     */
    @Override
    protected String getNotificationTitle(boolean isCreate) {
        return isCreate ? "Wystawianie faktury rozliczeniowej" : "Edycja faktury rozliczeniowej";
    }

    /**
     * Pobiera komunikat sukcesu do wyswietlenia uzytkownikowi.
     * 
     * @param model zapisany model
     * @param isCreate czy byla to operacja tworzenia
     * @return komunikat sukcesu
     */
    @Override
    protected String getSuccessMessage(FakturaDb model, boolean isCreate) {
        return isCreate ? "Faktura rozliczeniowa " + model.getNumerFaktury() + " została zapisana"
                        : "Faktura rozliczeniowa " + model.getNumerFaktury() + " została zaktualizowana";
    }

    @Override
    protected double getFormMaxWidth() {
        // Wider than the default limit, presumably to fit the advance settlement section.
        return 1150.0;
    }

    // --- Metody pomocnicze ---

    /**
     * Przepisuje dane sprzedawcy z kontekstu do modelu.
     */
    private void applyKontekstToModel(FakturaDb model, Kontekst kontekst) {
        // Overwrites every seller field from the context, while footer and registry data are only
        // filled in when the model has none.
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

        // A footer the user already wrote, or one copied from a source invoice, is kept; only a
        // null or blank footer is replaced.
        if (model.getStopkaFaktury() == null || model.getStopkaFaktury().isBlank()) {
            model.setStopkaFaktury(kontekst.getStopkaFaktury());
        }

        // Registry data is copied only if the context has at least one non-blank registry field
        // and the model has no registry entries yet.
        if (hasKontekstRejestrData(kontekst)
                && (model.getRejestry() == null || model.getRejestry().isEmpty())) {
            model.setRejestry(FXCollections.observableArrayList(copyRejestr(kontekst)));
        }
    }

    /**
     * Obsluga zdarzenia zadania danych z rejestru GUS dla podmiotu.
     */
    private void handleGusDataRequest(String nip, Consumer<PodmiotGusDto> onDataReceived) {
        // Only checks that the text has at least 10 characters; a 9-character entry gets the
        // invalid-NIP warning and no request is sent.
        if (nip != null && nip.length() >= 10) {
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
                    // Several matches for one NIP are reported as a warning asking for manual
                    // entry; other failures are logged and shown as connection errors.
                    if (GusMultipleResultsException.isInChain(ex)) {
                        getApplication().showNotification("Znaleziono wiele działalności dla tego NIP — wprowadź dane ręcznie", "GUS", "warning");
                    } else {
                        log.error("Błąd GUS", ex);
                        getApplication().showNotification("Błąd połączenia z GUS: " + ex.getMessage(), "Błąd GUS", "error");
                    }
                },
                "Pobieranie danych z GUS..."
            );
        } else {
            getApplication().showNotification("Podano nieprawidłowy NIP", "Błąd walidacji", "warning");
        }
    }

    /**
     * Obsluga zdarzenia zadania automatycznego nadania numeru faktury.
     */
    private void handleAutoNumberRequest(Consumer<String> onNumberGenerated) {
        // Asks for a preview number for the context's scheme id and NIP, then returns it to the
        // form callback.
        executeBackgroundTask(
            () -> schematNumeracjiService.generujPodgladNumeru(
                getApplication().getKontekst().getIdSchematNumeracji(),
                getApplication().getKontekst().getNip()
            ),
            number -> {
                onNumberGenerated.accept(number);
                getApplication().showNotification("Wygenerowano numer: " + number, "Autonumeracja", "info");
            },
            null,
            "Generowanie numeru..."
        );
    }

    /**
     * Wyznacza aktywny schemat numeracji.
     */
    private Optional<SchematNumeracji> resolveActiveNumberingScheme() {
        Kontekst kontekst = getApplication() != null ? getApplication().getKontekst() : null;
        Integer selectedId = kontekst != null ? kontekst.getIdSchematNumeracji() : null;

        // Both null and 0 mean no scheme was picked; a picked id that matches no scheme gives an
        // empty result and does not fall back.
        if (selectedId != null && selectedId != 0) {
            return schematNumeracjiService.pobierzSchematy().stream()
                    .filter(s -> s.getId() == selectedId)
                    .findFirst();
        }

        // Without a picked id, the scheme with this exact fixed name is used, if one exists.
        return schematNumeracjiService.pobierzSchematy().stream()
                .filter(s -> "Numer/Rok (00004/2026)".equals(s.getNazwa()))
                .findFirst();
    }

    /**
     * Tworzy kopie danych rejestrowych z kontekstu.
     */
    private FakturaRejestr copyRejestr(Kontekst source) {
        // A new FakturaRejestr, so later edits to the invoice's registry data do not change the
        // context.
        FakturaRejestr copy = new FakturaRejestr();
        copy.setPelnaNazwa(source.getRejestrPelnaNazwa());
        copy.setKrs(source.getRejestrKrs());
        copy.setRegon(source.getRejestrRegon());
        copy.setBdo(source.getRejestrBdo());
        return copy;
    }

    /**
     * Weryfikuje dostepnosc danych rejestrowych w kontekście.
     */
    private boolean hasKontekstRejestrData(Kontekst kontekst) {
        // True when at least one of the four registry fields holds non-blank text.
        return hasText(kontekst.getRejestrPelnaNazwa())
                || hasText(kontekst.getRejestrKrs())
                || hasText(kontekst.getRejestrRegon())
                || hasText(kontekst.getRejestrBdo());
    }

    /**
     * Weryfikuje obecnosc wartosci tekstowej.
     */
    private boolean hasText(String value) {
        return value != null && !value.isBlank();
    }
}
