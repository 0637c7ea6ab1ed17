/*
 * Builds the advance-invoice (ZAL) edit form as a column of collapsible TitledPanes. It reuses the
 * parent's sections and adds an editable order section whose fields write straight into the
 * FakturaZamowienie held by the model. buildFormView assigns the model, runs validation setup and
 * defaults, and fills seller data from the context when no seller NIP is set. It then creates the
 * items and details views, recalculates totals, builds the panes, refreshes lists and wraps the
 * result in the validation summary. Order fields push each edit into their row object; adding or
 * removing a row changes both the model's list and the on-screen rows together.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaDetailsView;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaItemsView;
import eu.ixrifen.eu.ewkadesktop.controls.FokusFormularza;
import eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienieWiersz;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.WartoscSlownikowa;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Formularz faktury zaliczkowej — układ oparty na <b>panelach zwijanych</b>
 * ({@link TitledPane}), z edytowalną sekcją <b>zamówienia</b> (nazwa, jednostka, ilość,
 * cena netto, stawka VAT, wartość netto, kwota VAT).
 */
public class ZalFakturaFormBuilder extends SimpleFakturaFormBuilder {

    public ZalFakturaFormBuilder(PodmiotService podmiotService,
                                 ProduktService produktService,
                                 SlownikService slownikService,
                                 Kontekst kontekst,
                                 FakturaActions actions,
                                 ResourceBundle resourceBundle,
                                 String numberingSchemeName,
                                 String numberingSchemePattern) {
        super(podmiotService, produktService, slownikService, kontekst, actions,
                resourceBundle, numberingSchemeName, numberingSchemePattern);
    }

    @Override
    public BorderPane buildFormView(FakturaDb model) {
        // setDefaults() reads and writes this.model, so the model must be assigned before it runs.
        this.model = model;
        setupValidation();
        setDefaults();

        // Seller data is copied from the context only while the seller NIP is null, so an existing
        // seller is kept.
        if (model.getSprzedawcaNip() == null && kontekstProperty.get() != null) {
            fillSellerData(kontekstProperty.get());
        }

        // The details view must exist before the panes are built because the annotations pane
        // takes its content from it. Totals are recalculated so the summary starts from current
        // values.
        this.itemsView = new FakturaItemsView(model, produktService, slownikService, calculator, resourceBundle);
        this.itemsView.setActions(actions);
        this.detailsView = new FakturaDetailsView(model, podmiotService, actions, resourceBundle);
        calculator.recalculateTotals(model);

        VBox mainLayout = new VBox(10);
        mainLayout.setPadding(new Insets(10));
        mainLayout.setFillWidth(true);

        Label typeInfo = new Label(resourceBundle.getString("zal.typeInfo"));
        typeInfo.getStyleClass().add("text-muted");
        typeInfo.setWrapText(true);

        // Panele zwijane z sekcjami formularza (+ stopka z podsumowaniem).
        List<TitledPane> panes = new ArrayList<>();
        // The order of additions is the top-to-bottom display order of the panes.
        panes.add(createPane(resourceBundle.getString("section.header"), buildHeaderSection()));
        panes.add(createPane(resourceBundle.getString("section.contractor"), buildContractorSection()));
        panes.add(createPane(resourceBundle.getString("section.transactionData"), buildTransactionDataSection()));
        panes.add(createPane(resourceBundle.getString("section.annotationsAndTransport"), detailsView.getAnnotationsView()));
        panes.add(createPane(resourceBundle.getString("section.advancePositions"), buildPositionsSection()));
        panes.add(createPane(resourceBundle.getString("section.order"), buildOrderSection()));
        panes.add(createPane(resourceBundle.getString("section.settlement"), buildSettlementSection()));
        panes.add(createPane(resourceBundle.getString("section.summary"), buildSummarySection()));

        mainLayout.getChildren().add(typeInfo);
        mainLayout.getChildren().addAll(panes);

        refreshLists();
        return wrapWithValidationSummary(mainLayout);
    }

    @Override
    protected void setDefaults() {
        // Parent defaults run first. The invoice type is then always forced to ZAL, while the VAT
        // mode (FROM_NET) and an empty order are set only when missing. buildOrderSection relies
        // on that order never being null.
        super.setDefaults();
        model.setRodzajFaktury("ZAL");
        if (model.getVatCalculationMode() == null) {
            model.setVatCalculationMode(VatCalculationMode.FROM_NET);
        }
        if (model.getZamowienie() == null) {
            model.setZamowienie(new FakturaZamowienie());
        }
    }

    // --- SEKCJA: ZAMÓWIENIE (edytowalne wiersze pozycji) ---
    private Node buildOrderSection() {
        FakturaZamowienie zamowienie = model.getZamowienie();

        VBox container = new VBox(12);

        // (1) Pole główne "Wartość zamówienia" + placeholder tekstowy
        TextField wartoscField = boundDecimal(zamowienie.getWartoscZamowienia(), zamowienie::setWartoscZamowienia, 200);
        // The prompt shows only while the field is empty; blank text stores null as the order
        // value.
        wartoscField.setPromptText(resourceBundle.getString("prompt.orderValueAuto"));
        VBox wartoscBox = new VBox(2, mutedLabel(resourceBundle.getString("label.orderValue")), wartoscField);

        // (2) Nagłówek kolumn
        HBox columnHeader = new HBox(8);
        // Header widths match the row field widths (70, 80, 110) so the columns line up. The name
        // column stretches, and the spacer sits above the remove buttons.
        columnHeader.getChildren().addAll(
                headerLabel("label.orderItemName", Priority.ALWAYS, -1),
                headerLabel("label.orderUnit", Priority.NEVER, 70),
                headerLabel("label.orderQty", Priority.NEVER, 80),
                headerLabel("label.orderNetPrice", Priority.NEVER, 110),
                headerLabel("label.orderVatRate", Priority.NEVER, 110),
                headerLabel("label.orderNetValue", Priority.NEVER, 110),
                headerLabel("label.orderVat", Priority.NEVER, 110),
                spacerHeader()
        );

        // (3) Wiersze pozycji
        VBox rowsContainer = new VBox(6);
        rowsContainer.setFillWidth(true);

        Button addBtn = new Button(resourceBundle.getString("button.addOrderLine"));
        // A new empty row goes into the model's list and onto the screen at the end. The add
        // button is passed as the focus target for later removals.
        addBtn.setOnAction(e -> {
            FakturaZamowienieWiersz w = new FakturaZamowienieWiersz();
            zamowienie.getWiersze().add(w);
            rowsContainer.getChildren().add(createOrderRow(w, rowsContainer, addBtn));
        });

        // Existing rows are rendered in list order, each bound to its own row object.
        for (FakturaZamowienieWiersz w : zamowienie.getWiersze()) {
            rowsContainer.getChildren().add(createOrderRow(w, rowsContainer, addBtn));
        }

        container.getChildren().addAll(wartoscBox, columnHeader, rowsContainer, addBtn);
        return container;
    }

    /**
     * Each field writes into one setter of w when its text changes; the row never reads w again
     * after it is built. nastepca receives focus when this row is removed.
     */
    private HBox createOrderRow(FakturaZamowienieWiersz w, VBox rowsContainer, Node nastepca) {
        TextField nazwa = boundText(w.getNazwa(), w::setNazwa, -1);
        HBox.setHgrow(nazwa, Priority.ALWAYS);
        TextField jednostka = boundText(w.getJednostkaMiary(), w::setJednostkaMiary, 70);
        TextField ilosc = boundDecimal(w.getIlosc(), w::setIlosc, 80);
        TextField cenaNetto = boundDecimal(w.getCenaNetto(), w::setCenaNetto, 110);
        ComboBox<WartoscSlownikowa> stawka = vatRateCombo(w.getStawkaVat(), w::setStawkaVat);
        stawka.setPrefWidth(110);
        TextField wartoscNetto = boundDecimal(w.getWartoscNetto(), w::setWartoscNetto, 110);
        TextField kwotaVat = boundDecimal(w.getKwotaVat(), w::setKwotaVat, 110);

        Button removeBtn = new Button(resourceBundle.getString("button.removeOrderLine"));
        HBox row = new HBox(8, nazwa, jednostka, ilosc, cenaNetto, stawka, wartoscNetto, kwotaVat, removeBtn);
        row.setAlignment(Pos.CENTER_LEFT);
        removeBtn.setOnAction(e -> {
            // Fokus przenosimy ZANIM wiersz zniknie z drzewa.
            FokusFormularza.przeniesPrzedUsunieciem(row, nastepca);
            // Removes this row object from the model's list and this HBox from the container, so
            // both stay in step.
            model.getZamowienie().getWiersze().remove(w);
            rowsContainer.getChildren().remove(row);
        });
        return row;
    }

    /**
     * ComboBox stawek VAT zasilany ze słownika {@code TStawkaPodatku};
     * przekazuje do settera klucz słownika.
     */
    private ComboBox<WartoscSlownikowa> vatRateCombo(String current, Consumer<String> setter) {
        ComboBox<WartoscSlownikowa> combo = new ComboBox<>();
        // The dictionary is queried again for every row created.
        List<WartoscSlownikowa> items = slownikService.getAllValues("TStawkaPodatku");
        combo.getItems().setAll(items);
        combo.setConverter(new StringConverter<>() {
            @Override
            public String toString(WartoscSlownikowa object) {
                return object != null ? object.getWartosc() : "";
            }

            @Override
            public WartoscSlownikowa fromString(String string) {
                // A default ComboBox is not editable, so only toString is needed to display items.
                return null;
            }
        });
        // The match is made on the dictionary key; a blank or unknown key leaves the combo empty.
        // The value is set before the listener is added, so preselection does not call the setter.
        if (hasText(current)) {
            items.stream().filter(i -> current.equals(i.getKlucz())).findFirst().ifPresent(combo::setValue);
        }
        // The setter receives the selected item's key, or null when the selection is cleared.
        combo.valueProperty().addListener((obs, o, n) -> setter.accept(n != null ? n.getKlucz() : null));
        return combo;
    }

    private TextField boundText(String value, Consumer<String> setter, double width) {
        // A null value is shown as an empty field.
        TextField tf = new TextField(value != null ? value : "");
        if (width > 0) {
            tf.setPrefWidth(width);
        }
        // Blank or whitespace-only text is stored as null; any other text is stored exactly as
        // typed, including surrounding spaces.
        tf.textProperty().addListener((obs, o, n) -> setter.accept(n != null && !n.isBlank() ? n : null));
        return tf;
    }

    private TextField boundDecimal(BigDecimal value, Consumer<BigDecimal> setter, double width) {
        // toPlainString avoids exponent form, so a value such as 1E+3 appears as 1000.
        TextField tf = new TextField(value != null ? value.toPlainString() : "");
        tf.setPromptText("0.00");
        if (width > 0) {
            tf.setPrefWidth(width);
        }
        // Example: "12,5" becomes 12.5 and blank stores null. "1,2,3" becomes "1.2.3", which fails
        // to parse, so the model keeps its last valid value.
        tf.textProperty().addListener((obs, o, n) -> {
            if (n == null || n.isBlank()) {
                setter.accept(null);
                return;
            }
            try {
                setter.accept(new BigDecimal(n.replace(",", ".")));
            } catch (NumberFormatException ignored) {
                // niepełna liczba wpisywana — czekamy na poprawny stan pola
            }
        });
        return tf;
    }

    private Label mutedLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("text-muted");
        return label;
    }

    /**
     * A negative width leaves the preferred width unset. Only Priority.ALWAYS is handled: the
     * label grows and its max width is lifted so it can actually stretch.
     */
    private Label headerLabel(String key, Priority hgrow, double width) {
        Label label = mutedLabel(resourceBundle.getString(key));
        if (width > 0) {
            label.setPrefWidth(width);
        }
        if (hgrow == Priority.ALWAYS) {
            HBox.setHgrow(label, Priority.ALWAYS);
            label.setMaxWidth(Double.MAX_VALUE);
        }
        return label;
    }

    /** Pusty nagłówek nad kolumną przycisku usuwania wiersza. */
    private Label spacerHeader() {
        Label label = new Label();
        // Reserves 70 px at the end of the header above the remove-button column.
        label.setPrefWidth(70);
        return label;
    }

}
