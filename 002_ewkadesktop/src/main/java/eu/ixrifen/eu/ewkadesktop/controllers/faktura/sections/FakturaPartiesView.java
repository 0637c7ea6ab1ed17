/*
 * Builds the invoice-parties screen as a JavaFX split pane: read-only seller fields on the left,
 * and on the right an editable buyer form whose controls are bound straight to the shared invoice
 * model. The buyer's identifier variant (PL, EU, foreign or none) is picked with radio buttons; a
 * listener shows the matching input box and clears the model fields of the other variants. Picking
 * a stored contractor copies it into the model, and the save button creates or updates a
 * contractor under the active context tax id. Two flags stop listeners from undoing programmatic
 * changes. getView must run before refreshParties and the package-private accessors have a
 * selector to act on.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections;

import eu.ixrifen.eu.ewkadesktop.controllers.FilterableComboBox;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.FakturaActions;
import eu.ixrifen.eu.ewkadesktop.helpers.ConfirmationDialog;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TKodyKrajowUE;
import eu.ixrifen.eu.ewkadesktop.model.fa3.etd.TKodKraju;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.persistance.model.WartoscSlownikowa;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignA;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;

/**
 * Widok uczestników faktury: sprzedawcy (read-only) i
 * nabywcy (edytowalny, z rozwijalną listą wybieralną + przycisk
 * „zapisz kontrahenta"). Buduje SplitPane sprzedawca/nabywca operujący
 * bezpośrednio na bindingach do {@link FakturaDb}.
 */
@Slf4j
public class FakturaPartiesView extends FakturaView {

    /**
     * Every binding and listener below reads or writes this model directly, so the form holds no
     * separate copy of the invoice data.
     */
    private final FakturaDb model;
    private final PodmiotService podmiotService;
    private final SlownikService slownikService;
    /**
     * May be null; the GUS download and all user notifications are then skipped without any
     * message.
     */
    private final FakturaActions actions;
    private final ResourceBundle resourceBundle;

    /**
     * Assigned only inside buildBuyerSection, so it stays null until getView runs; refreshParties
     * and the accessors check for that.
     */
    private FilterableComboBox<Podmiot> buyerSelector;
    /**
     * Set by refreshParties and after a successful save; when blank, resolveContextNip falls back
     * to the seller's NIP.
     */
    private String contextNip;
    /**
     * Raised while selectSavedContractor swaps the items and reselects the saved entry, so the
     * selector listener does not map that contractor back over the form the operator has just
     * filled in.
     */
    private boolean suspendBuyerMapping;
    /**
     * Defaults to the confirmation dialog; setUpdateConfirmation can replace it with any
     * predicate, and returning false cancels an update of an existing contractor.
     */
    private Predicate<Podmiot> updateConfirmation = this::confirmContractorUpdate;

    public FakturaPartiesView(
            FakturaDb model,
            PodmiotService podmiotService,
            SlownikService slownikService,
            FakturaActions actions,
            ResourceBundle resourceBundle) {
        this.model = model;
        this.podmiotService = podmiotService;
        this.slownikService = slownikService;
        this.actions = actions;
        this.resourceBundle = resourceBundle;
    }

    /**
     * Each call builds new controls and reassigns buyerSelector; the seller section goes into the
     * first pane and the buyer section into the second, with the divider at the middle.
     */
    public Node getView() {
        SplitPane split = new SplitPane();
        split.getItems().addAll(buildSellerSection(), buildBuyerSection());
        split.setDividerPositions(0.5);
        return split;
    }

    /**
     * Odświeża zależności zależne od aktywnego kontekstu firmy (np. lista
     * podmiotów w rozwijanej liście nabywcy).
     *
     * @param contextNip NIP bieżącej (aktywnej) firmy kontekstowej;
     *                   {@code null} oznacza pustą listę podmiotów.
     */
    public void refreshParties(String contextNip) {
        // Stored before the null check, so a context given before the view exists is still used by
        // a later save through resolveContextNip.
        this.contextNip = contextNip;
        if (buyerSelector == null) {
            return;
        }
        // A null context yields an empty list, which removes the previous company's contractors
        // from the selector.
        List<Podmiot> podmioty = contextNip != null
                ? podmiotService.getAllPodmioty(contextNip)
                : Collections.emptyList();
        buyerSelector.setAllItems(podmioty);
    }

    void setUpdateConfirmation(Predicate<Podmiot> updateConfirmation) {
        this.updateConfirmation = updateConfirmation;
    }

    Podmiot getSelectedBuyer() {
        return buyerSelector == null ? null : buyerSelector.getValue();
    }

    List<Podmiot> getBuyerItems() {
        // Returns an immutable snapshot rather than the combo's live list, so callers cannot
        // change the selector's items.
        return buyerSelector == null ? List.of() : List.copyOf(buyerSelector.getItems());
    }

    private VBox buildSellerSection() {
        VBox container = new VBox(10);
        container.setPadding(new Insets(10));
        Label header = new Label(resourceBundle.getString("label.seller"));
        header.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        GridPane grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(5);
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setPercentWidth(30);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setPercentWidth(70);
        grid.getColumnConstraints().addAll(c1, c2);

        // Each r++ passes the current row and then advances it: NIP goes to row 0, name to row 1,
        // the separator to row 2 and the address heading to row 3. Separators and headings span
        // both columns.
        int r = 0;
        addReadOnlyRow(grid, resourceBundle.getString("label.nip"), model.sprzedawcaNipProperty(), r++);
        addReadOnlyRow(grid, resourceBundle.getString("label.name"), model.sprzedawcaNazwaProperty(), r++);
        grid.add(new Separator(), 0, r++, 2, 1);
        grid.add(new Label(resourceBundle.getString("section.address")), 0, r++, 2, 1);
        addReadOnlyRow(grid, resourceBundle.getString("label.street"), model.sprzedawcaAdresL1Property(), r++);
        addReadOnlyRow(grid, resourceBundle.getString("label.city"), model.sprzedawcaAdresL2Property(), r++);
        addReadOnlyRow(grid, resourceBundle.getString("label.country"), model.sprzedawcaAdresKodKrajuProperty(), r++);
        grid.add(new Separator(), 0, r++, 2, 1);
        grid.add(new Label(resourceBundle.getString("section.correspondenceAddress")), 0, r++, 2, 1);
        addReadOnlyRow(grid, resourceBundle.getString("label.street"), model.sprzedawcaKorespL1Property(), r++);
        addReadOnlyRow(grid, resourceBundle.getString("label.city"), model.sprzedawcaKorespL2Property(), r++);

        container.getChildren().addAll(header, grid);
        return container;
    }

    private VBox buildBuyerSection() {
        VBox container = new VBox(10);
        container.setPadding(new Insets(10));
        Label header = new Label(resourceBundle.getString("label.buyer"));
        header.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        // Assigned to the field here, which is what makes refreshParties and the save handler work
        // after getView.
        buyerSelector = new FilterableComboBox<>();
        buyerSelector.setPromptText(resourceBundle.getString("prompt.selectBuyer"));
        buyerSelector.setMaxWidth(Double.MAX_VALUE);
        buyerSelector.setConverter(FakturaConverters.createPodmiotConverter(buyerSelector));

        Button btnSaveContractor = new Button();
        btnSaveContractor.setId("saveContractorButton");
        FontIcon saveContractorIcon = new FontIcon(MaterialDesignA.ACCOUNT_PLUS);
        saveContractorIcon.setIconSize(16);
        btnSaveContractor.setGraphic(saveContractorIcon);
        btnSaveContractor.setTooltip(new Tooltip(resourceBundle.getString("tooltip.saveContractor")));
        btnSaveContractor.setOnAction(e -> handleSaveContractor());

        HBox selectorBox = new HBox(5, buyerSelector, btnSaveContractor);
        selectorBox.setAlignment(Pos.CENTER_LEFT);
        // The selector takes all spare width, and the save button keeps its natural size.
        HBox.setHgrow(buyerSelector, Priority.ALWAYS);

        GridPane grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(5);
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setPercentWidth(30);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setPercentWidth(70);
        grid.getColumnConstraints().addAll(c1, c2);
        int r = 0;

        // --- identyfikator nabywcy ---
        // Wariant (PL/UE/zagraniczny/brak) wybierany przyciskami radiowymi;
        // pola każdego wariantu leżą w osobnej wiązce (HBox).
        ToggleGroup variantGroup = new ToggleGroup();
        RadioButton rbPL = new RadioButton(resourceBundle.getString("faktura.nabywca.variant.pl"));
        RadioButton rbUE = new RadioButton(resourceBundle.getString("faktura.nabywca.variant.ue"));
        RadioButton rbForeign = new RadioButton(resourceBundle.getString("faktura.nabywca.variant.foreign"));
        RadioButton rbNoId = new RadioButton(resourceBundle.getString("faktura.nabywca.variant.noId"));
        rbPL.setToggleGroup(variantGroup);
        rbUE.setToggleGroup(variantGroup);
        rbForeign.setToggleGroup(variantGroup);
        rbNoId.setToggleGroup(variantGroup);
        // Horizontal gap 10 and vertical gap 5; the four radios wrap onto new lines when the
        // column is narrow.
        FlowPane variantBox = new FlowPane(10, 5, rbPL, rbUE, rbForeign, rbNoId);
        variantBox.setAlignment(Pos.CENTER_LEFT);
        grid.add(new Label(resourceBundle.getString("faktura.nabywca.variant.title")), 0, r);
        grid.add(variantBox, 1, r++);

        // Wariant PL - pole NIP z przyciskiem pobierania danych z GUS.
        TextField tfNip = new TextField();
        // Two-way binding: typing writes the model NIP, and NIPs set by a GUS fetch or a
        // contractor selection appear in the field.
        tfNip.textProperty().bindBidirectional(model.nabywcaNipProperty());
        // Wizualna normalizacja NIP-u: przy utracie focusu wartość jest
        // wyświetlana w postaci znormalizowanej.
        normalizeNipOnFocusLost(tfNip);
        
        Button btnGus = new Button();
        FontIcon icon = new FontIcon(MaterialDesignC.CLOUD_DOWNLOAD);
        icon.setIconSize(16);
        btnGus.setGraphic(icon);
        btnGus.setTooltip(new Tooltip(resourceBundle.getString("tooltip.gus.download")));
        // The normalized text is written back into the field, and through the binding into the
        // model, before the fetch. The callback maps the returned data into the model, and the
        // bound fields then refresh.
        btnGus.setOnAction(e -> {
            if (actions != null) {
                // Operator widzi w polu ten sam znormalizowany NIP, który
                // trafia do zapytania.
                String normalizedNip = TaxIdValidator.normalize(tfNip.getText());
                tfNip.setText(normalizedNip);
                actions.fetchGusData(
                        normalizedNip,
                        dto -> BuyerPodmiotMapper.applyGusToInvoice(dto, model));
            }
        });
        HBox plBox = new HBox(5, tfNip, btnGus);
        plBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(tfNip, Priority.ALWAYS);

        // Wariant UE - kod UE (enum) + numer VAT UE.
        ComboBox<TKodyKrajowUE> kodUeCombo = new ComboBox<>(
                FXCollections.observableArrayList(TKodyKrajowUE.values()));
        kodUeCombo.setPromptText(resourceBundle.getString("faktura.nabywca.kodUe"));
        TextField tfNrVatUe = new TextField();
        tfNrVatUe.setPromptText(resourceBundle.getString("faktura.nabywca.nrVatUe"));
        tfNrVatUe.textProperty().bindBidirectional(model.nabywcaNrVatUeProperty());
        HBox ueBox = new HBox(5, kodUeCombo, tfNrVatUe);
        ueBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(tfNrVatUe, Priority.ALWAYS);

        // Wariant zagraniczny - kod kraju nadania TIN (enum TKodKraju) + numer ID.
        FilterableComboBox<TKodKraju> kodKrajuCombo = new FilterableComboBox<>();
        // Loaded with every enum constant through setAllItems, the FilterableComboBox's own way of
        // supplying items.
        kodKrajuCombo.setAllItems(Arrays.asList(TKodKraju.values()));
        kodKrajuCombo.setPromptText(resourceBundle.getString("faktura.nabywca.kodKrajuTin"));
        TextField tfNrId = new TextField();
        tfNrId.setPromptText(resourceBundle.getString("faktura.nabywca.nrId"));
        tfNrId.textProperty().bindBidirectional(model.nabywcaNrIdProperty());
        HBox foreignBox = new HBox(5, kodKrajuCombo, tfNrId);
        foreignBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(tfNrId, Priority.ALWAYS);

        // Widoczna jest tylko wiązka aktywnego wariantu
        // (setVisible + setManaged - ukryte znikają z layoutu).
        grid.add(new Label(resourceBundle.getString("faktura.nabywca.identyfikator")), 0, r);
        // All three boxes always stay in the slot. With the no-ID radio chosen, the toggle
        // listener hides all of them.
        VBox identifierSlot = new VBox(plBox, ueBox, foreignBox);
        grid.add(identifierSlot, 1, r++);

        // Osoba fizyczna.
        CheckBox osobaFizycznaBox = new CheckBox(resourceBundle.getString("faktura.nabywca.osobaFizyczna"));
        osobaFizycznaBox.selectedProperty().bindBidirectional(model.osobaFizycznaProperty());
        grid.add(osobaFizycznaBox, 1, r++);

        // Enum <-> String (model trzyma kody jako Strings).
        kodUeCombo.valueProperty().addListener((obs, oldVal, newVal) ->
                model.setNabywcaPrefiksUe(newVal != null ? newVal.name() : ""));
        kodKrajuCombo.valueProperty().addListener((obs, oldVal, newVal) ->
                model.setNabywcaKodKrajuTin(newVal != null ? newVal.name() : ""));
        // Runs after the listeners are attached, so a match fires them and writes the constant's
        // name back. A stored value with spaces or lower case is therefore replaced in the model
        // by the exact constant name.
        applyEnumIfPresent(model.getNabywcaPrefiksUe(), TKodyKrajowUE.class, kodUeCombo::setValue);
        applyEnumIfPresent(model.getNabywcaKodKrajuTin(), TKodKraju.class, kodKrajuCombo::setValue);

        // Toggle steruje widocznością wiązek i czyści pola wariantów
        // innych niż wybrany (chyba że zmiana jest programowa).
        boolean[] suspendVariantClear = {false};
        // Registered before the initial selectToggle below, so the first selection also runs it
        // with the flag false. A model holding EU data therefore gets its NIP, foreign ID and TIN
        // country cleared and brakId set to false when the form is built.
        variantGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
            boolean isPL = newVal == rbPL;
            boolean isUE = newVal == rbUE;
            boolean isForeign = newVal == rbForeign;
            plBox.setVisible(isPL);
            plBox.setManaged(isPL);
            ueBox.setVisible(isUE);
            ueBox.setManaged(isUE);
            foreignBox.setVisible(isForeign);
            foreignBox.setManaged(isForeign);

            if (suspendVariantClear[0]) {
                // Programatyczne uzupełnienie danych podmiotu - model ma już
                // właściwe wartości; nic nie kasuj.
                return;
            }
            // Clearing the model property also empties tfNip through its binding.
            if (!isPL) {
                model.setNabywcaNip("");
            }
            if (!isUE) {
                // Setting the combo to null fires its listener, which writes "" into the model
                // prefix.
                kodUeCombo.setValue(null);
                model.setNabywcaNrVatUe("");
            }
            if (!isForeign) {
                kodKrajuCombo.setValue(null);
                model.setNabywcaNrId("");
            }
            // Every variant change rewrites this flag; only the no-ID radio makes it true.
            model.setNabywcaBrakId(newVal == rbNoId);
        });

        // Inicjalny wariant wybrany z modelu (brakID > UE > zagraniczny > PL).
        if (model.isNabywcaBrakId()) {
            variantGroup.selectToggle(rbNoId);
        } else if (!isBlank(model.getNabywcaNrVatUe()) || !isBlank(model.getNabywcaPrefiksUe())) {
            variantGroup.selectToggle(rbUE);
        } else if (!isBlank(model.getNabywcaNrId()) || !isBlank(model.getNabywcaKodKrajuTin())) {
            variantGroup.selectToggle(rbForeign);
        } else {
            variantGroup.selectToggle(rbPL);
        }

        // Wybór kontrahenta z listy przenosi jego dane do modelu
        // i ustawia odpowiadający mu wariant identyfikatora.
        buyerSelector.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Null arrives when the selection is cleared. suspendBuyerMapping is raised while a
            // saved contractor is being reselected.
            if (newVal == null || suspendBuyerMapping) {
                return;
            }
            // The model is filled first, so when the toggles change below under the raised flag,
            // the values that clearing would erase are already correct.
            BuyerPodmiotMapper.applyToInvoice(newVal, model);
            suspendVariantClear[0] = true;
            try {
                // A blank or unknown code leaves the combo as it was. The combos are set before
                // the toggle so the visible box shows the new values.
                applyEnumIfPresent(newVal.getPrefiksUE(), TKodyKrajowUE.class, kodUeCombo::setValue);
                applyEnumIfPresent(newVal.getKodKrajuNadaniaTIN(), TKodKraju.class, kodKrajuCombo::setValue);
                // The tests differ from the initial choice: UE is chosen from the prefix alone,
                // and foreign from NrID alone.
                if (newVal.isBrakID()) {
                    variantGroup.selectToggle(rbNoId);
                } else if (!isBlank(newVal.getPrefiksUE())) {
                    variantGroup.selectToggle(rbUE);
                } else if (!isBlank(newVal.getNrID())) {
                    variantGroup.selectToggle(rbForeign);
                } else {
                    variantGroup.selectToggle(rbPL);
                }
            } finally {
                // Reset in finally so that, even if a step above throws, later operator clicks on
                // the radios clear other variants again.
                suspendVariantClear[0] = false;
            }
        });

        addEditableRow(grid, resourceBundle.getString("label.name"), model.nabywcaNazwaProperty(), r++);

        FilterableComboBox<WartoscSlownikowa> comboJST = new FilterableComboBox<>();
        comboJST.setPromptText(resourceBundle.getString("label.jstUnit"));
        comboJST.setConverter(FakturaConverters.createDictionaryConverter(comboJST));
        // Dictionary values are loaded once, when the section is built.
        comboJST.setAllItems(slownikService.getAllValues("Podmiot2_JST"));
        // The model stores only the dictionary key string; the helper keeps the combo and the key
        // in step.
        setupStringDictionaryBinding(comboJST, model.nabywcaJstProperty());
        grid.add(new Label(resourceBundle.getString("label.jstUnit")), 0, r);
        grid.add(comboJST, 1, r++);

        FilterableComboBox<WartoscSlownikowa> comboGV = new FilterableComboBox<>();
        comboGV.setPromptText(resourceBundle.getString("label.vatGroup"));
        comboGV.setConverter(FakturaConverters.createDictionaryConverter(comboGV));
        comboGV.setAllItems(slownikService.getAllValues("Podmiot2_GV"));
        setupStringDictionaryBinding(comboGV, model.nabywcaGvProperty());
        grid.add(new Label(resourceBundle.getString("label.vatGroup")), 0, r);
        grid.add(comboGV, 1, r++);

        grid.add(new Separator(), 0, r++, 2, 1);
        grid.add(new Label(resourceBundle.getString("section.address")), 0, r++, 2, 1);
        addEditableRow(grid, resourceBundle.getString("label.street"), model.nabywcaAdresL1Property(), r++);
        addEditableRow(grid, resourceBundle.getString("label.city"), model.nabywcaAdresL2Property(), r++);
        addEditableRow(grid, resourceBundle.getString("label.country"), model.nabywcaAdresKodKrajuProperty(), r++);

        grid.add(new Separator(), 0, r++, 2, 1);
        grid.add(new Label(resourceBundle.getString("section.correspondenceAddress")), 0, r++, 2, 1);
        addEditableRow(grid, resourceBundle.getString("label.street"), model.nabywcaKorespL1Property(), r++);
        addEditableRow(grid, resourceBundle.getString("label.city"), model.nabywcaKorespL2Property(), r++);

        container.getChildren().addAll(header, selectorBox, grid);
        return container;
    }

    /**
     * Steps: resolve the context, load its contractors, map the form to a candidate, look for the
     * same NIP, confirm, then update or create. The local list is patched, the saved entry is
     * reselected without remapping, and a message is shown. Without a context, only a warning
     * appears.
     */
    private void handleSaveContractor() {
        String kontekst = resolveContextNip();
        if (kontekst.isEmpty()) {
            showBundleMessage("faktura.nabywca.zapisz.brakKontekstu", "warning");
            return;
        }
        // Copied into an ArrayList so the set or add after saving works whatever list the service
        // returns.
        List<Podmiot> contractors = new ArrayList<>(podmiotService.getAllPodmioty(kontekst));
        Podmiot candidate = BuyerPodmiotMapper.toPodmiot(model, kontekst);
        // Stored NIPs are normalized before the comparison; the candidate's NIP is compared as the
        // mapper produced it.
        int existingIndex = indexOfSameTaxId(contractors, candidate.getNip());
        boolean isUpdate = existingIndex >= 0;
        if (isUpdate) {
            Podmiot existing = contractors.get(existingIndex);
            // Declining returns silently: nothing is written and no message is shown.
            if (!updateConfirmation.test(existing)) {
                return;
            }
            // Built again with the existing record passed to the mapper, so the update goes
            // through toPodmiotUpdate rather than the create mapping.
            candidate = BuyerPodmiotMapper.toPodmiotUpdate(model, kontekst, existing);
        }
        try {
            Podmiot saved = isUpdate
                    ? podmiotService.update(candidate)
                    : podmiotService.create(candidate);
            if (isUpdate) {
                // The saved object replaces the old entry at the same index, so the selector never
                // shows both versions.
                contractors.set(existingIndex, saved);
            } else {
                contractors.add(saved);
            }
            selectSavedContractor(saved, contractors, kontekst);
            showBundleMessage(isUpdate
                    ? "faktura.nabywca.zapisz.zaktualizowano"
                    : "faktura.nabywca.zapisz.utworzono", "info");
        } catch (IllegalArgumentException ex) {
            showMessage(ex.getMessage(), "warning");
        } catch (RuntimeException ex) {
            log.error("Nie udało się zapisać kontrahenta z formularza faktury", ex);
            showBundleMessage("faktura.nabywca.zapisz.blad", "error");
        }
    }

    /**
     * A blank NIP returns -1, so a buyer without a NIP is always created as a new contractor.
     * Otherwise the first index whose normalized stored NIP equals the given string exactly is
     * returned.
     */
    private static int indexOfSameTaxId(List<Podmiot> contractors, String nip) {
        if (isBlank(nip)) {
            return -1;
        }
        for (int i = 0; i < contractors.size(); i++) {
            if (nip.equals(TaxIdValidator.normalize(contractors.get(i).getNip()))) {
                return i;
            }
        }
        return -1;
    }

    private void selectSavedContractor(Podmiot saved, List<Podmiot> contractors, String kontekst) {
        // Records the context that was actually used, which may be the seller-NIP fallback, so
        // later saves reuse it.
        contextNip = kontekst;
        suspendBuyerMapping = true;
        try {
            buyerSelector.setAllItems(contractors);
            // select works on equality with the list entry; saved was itself put into the list
            // just before, so it is found.
            buyerSelector.getSelectionModel().select(saved);
        } finally {
            suspendBuyerMapping = false;
        }
    }

    /**
     * An explicit context wins and is trimmed. Otherwise the seller NIP is used, and a null seller
     * gives "", which handleSaveContractor treats as a missing context.
     */
    private String resolveContextNip() {
        if (!isBlank(contextNip)) {
            return contextNip.trim();
        }
        String seller = model.getSprzedawcaNip();
        return seller == null ? "" : seller.trim();
    }

    /**
     * Only the Yes button counts as consent; No, or closing the dialog, returns false. The header
     * text is formatted with the existing contractor's NIP.
     */
    private boolean confirmContractorUpdate(Podmiot existing) {
        ConfirmationDialog dialog = new ConfirmationDialog(
                resourceBundle.getString("faktura.nabywca.zapisz.duplikat.tytul"),
                String.format(resourceBundle.getString("faktura.nabywca.zapisz.duplikat.naglowek"),
                        existing.getNip()),
                resourceBundle.getString("faktura.nabywca.zapisz.duplikat.tresc"),
                resourceBundle.getString("faktura.nabywca.zapisz.duplikat.tak"),
                resourceBundle.getString("faktura.nabywca.zapisz.duplikat.nie"));
        return dialog.showAndWait()
                .filter(dialog.getYesButton()::equals)
                .isPresent();
    }

    private void showBundleMessage(String messageKey, String type) {
        showMessage(resourceBundle.getString(messageKey), type);
    }

    /**
     * Every message uses the same bundle title. The type strings used in this code are "info",
     * "warning" and "error".
     */
    private void showMessage(String message, String type) {
        if (actions != null) {
            actions.notifyUser(message,
                    resourceBundle.getString("faktura.nabywca.zapisz.tytul"), type);
        }
    }

    /**
     * The key match uses equals on getKlucz, so it is case-sensitive, and a null model value
     * leaves the combo unselected at load.
     */
    private void setupStringDictionaryBinding(FilterableComboBox<WartoscSlownikowa> combo, StringProperty property) {
        // 1. Initial Sync from Model to UI (Load)
        String current = property.get();
        if (current != null && combo.getItems() != null) {
            combo.getItems().stream()
                    .filter(w -> w.getKlucz().equals(current))
                    .findFirst()
                    .ifPresent(combo::setValue);
        }

        // 2. Listen to ComboBox changes -> Update Model
        combo.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Unlike the enum combos, clearing here writes null into the model.
            if (newVal != null) {
                property.set(newVal.getKlucz());
            } else {
                property.set(null);
            }
        });

        // 3. Listen to Model changes (e.g. from GUS DTO) -> Update ComboBox
        property.addListener((obs, oldVal, newVal) -> {
            if (newVal == null) {
                combo.setValue(null);
            } else if (combo.getValue() == null || !combo.getValue().getKlucz().equals(newVal)) {
                if (combo.getItems() != null) {
                    combo.getItems().stream()
                            .filter(w -> w.getKlucz().equals(newVal))
                            .findFirst()
                            .ifPresent(combo::setValue);
                }
            }
        });
    }

    /**
     * Bound one-way and not editable, so the field changes only through the model.
     */
    private void addReadOnlyRow(GridPane grid, String lbl, StringProperty prop, int row) {
        grid.add(new Label(lbl), 0, row);
        TextField tf = new TextField();
        tf.textProperty().bind(prop);
        tf.setEditable(false);
        tf.setStyle("-fx-background-color: transparent;");
        grid.add(tf, 1, row);
    }

    /**
     * Bound both ways, so edits go straight into the invoice model.
     */
    private void addEditableRow(GridPane grid, String lbl, StringProperty prop, int row) {
        grid.add(new Label(lbl), 0, row);
        TextField tf = new TextField();
        tf.textProperty().bindBidirectional(prop);
        grid.add(tf, 1, row);
    }

    private static boolean isBlank(String value) {
        // Whitespace-only strings count as blank, so "  " is treated like null.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Acts only when focus is lost, and calls setText only if the text actually changes, so an
     * unchanged NIP causes no write through the model binding.
     */
    private static void normalizeNipOnFocusLost(TextField field) {
        field.focusedProperty().addListener((obs, oldFocused, newFocused) -> {
            if (Boolean.FALSE.equals(newFocused)) {
                String normalized = TaxIdValidator.normalize(field.getText());
                if (!normalized.equals(field.getText())) {
                    field.setText(normalized);
                }
            }
        });
    }

    /**
     * The name is trimmed and upper-cased before Enum.valueOf, so " pl " is looked up as "PL".
     * Blank input, or a name that is not a constant, calls no setter.
     */
    private static <E extends Enum<E>> void applyEnumIfPresent(String name, Class<E> enumType, Consumer<E> setter) {
        if (isBlank(name)) {
            return;
        }
        try {
            setter.accept(Enum.valueOf(enumType, name.trim().toUpperCase()));
        } catch (IllegalArgumentException ignored) {
            // Nieznany kod - segment zachowuje wcześniejszy wybór operatora.
        }
    }
}
