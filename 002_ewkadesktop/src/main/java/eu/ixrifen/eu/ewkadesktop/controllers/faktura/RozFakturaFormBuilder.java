/*
 * Builds the JavaFX form for an invoice of kind ROZ, which settles earlier advance invoices
 * against the current transaction. The editable advance rows live in advanceRows. Adding a row,
 * removing one, or editing any bound control calls syncAdvancesToModel, which rewrites the model's
 * three advance lists and then runs recompute. recompute applies the preview function to the model
 * and pushes its amounts and notes into properties that the summary labels bind to. buildFormView
 * must assign the model before validation, defaults and row reconstruction run, because all of
 * them read or write that model.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaDetailsView;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaItemsView;
import eu.ixrifen.eu.ewkadesktop.controls.FokusFormularza;
import eu.ixrifen.eu.ewkadesktop.controls.PoleDaty;
import eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoicePriceHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.PolaKwot;
import eu.ixrifen.eu.ewkadesktop.helpers.RozSettlementPreview;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZaliczkaCzesciowa;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

/**
 * Builder formularza faktury rozliczającej otrzymane wcześniej zaliczki
 * (rodzaj faktury {@code ROZ}).
 *
 * <p>Typ "Rozliczenie" wymaga co najmniej jednej referencji do faktury
 * zaliczkowej (KSeF lub poza KSeF). Podsumowanie rozliczenia jest liczone
 * ponownie przez {@link #recompute()} po każdej zmianie pozycji, listy
 * zaliczek lub waluty.
 *
 * <p>Lista dostępnych faktur zaliczkowych przekazywana jest w konstruktorze;
 * wybrana z {@code ComboBox} faktura dodawana jest jako wiersz listy
 * zaliczek, a wiersze są przepisywane do referencji faktury.
 */
@Slf4j
public class RozFakturaFormBuilder extends SimpleFakturaFormBuilder {

    /** Lista wszystkich dostępnych faktur zaliczkowych (KSeF + poza KSeF) — wybierane z ComboBoxa. */
    private final List<FakturaDb> availableAdvanceInvoices;

    /**
     * Liczenie podglądu rozliczenia (wartość, odjęte zaliczki, kwota do zapłaty).
     * Domyślnie {@link RozSettlementPreview#policz}.
     */
    private final Function<FakturaDb, RozSettlementPreview.Podglad> podgladRozliczenia;

    /** Wiersze listy rozliczanych zaliczek. */
    final ObservableList<AdvanceRow> advanceRows = FXCollections.observableArrayList();

    /**
     * The three summary amounts start at zero and are written only by recompute, from the
     * preview's wartosc, odjeto and doZaplaty. When the preview throws, they keep their last
     * values.
     */
    final ObjectProperty<BigDecimal> transactionValue = new SimpleObjectProperty<>(BigDecimal.ZERO);
    final ObjectProperty<BigDecimal> sumAdvances = new SimpleObjectProperty<>(BigDecimal.ZERO);
    final ObjectProperty<BigDecimal> remaining = new SimpleObjectProperty<>(BigDecimal.ZERO);
    /** Uwagi do rozliczenia; puste, gdy nie ma czego zgłaszać. */
    final StringProperty settlementNotes = new SimpleStringProperty("");

    /**
     * A null advance list becomes an empty immutable list, so the combo box simply offers nothing.
     * A null preview function falls back to RozSettlementPreview.policz with null as its second
     * argument.
     */
    public RozFakturaFormBuilder(PodmiotService podmiotService,
                                 ProduktService produktService,
                                 SlownikService slownikService,
                                 Kontekst kontekst,
                                 FakturaActions actions,
                                 ResourceBundle resourceBundle,
                                 String numberingSchemeName,
                                 String numberingSchemePattern,
                                 List<FakturaDb> availableAdvanceInvoices,
                                 Function<FakturaDb, RozSettlementPreview.Podglad> podgladRozliczenia) {
        super(podmiotService, produktService, slownikService, kontekst, actions,
                resourceBundle, numberingSchemeName, numberingSchemePattern);
        this.availableAdvanceInvoices = availableAdvanceInvoices != null
                ? availableAdvanceInvoices : List.of();
        this.podgladRozliczenia = podgladRozliczenia != null
                ? podgladRozliczenia
                : roz -> RozSettlementPreview.policz(roz, null);
    }

    /**
     * The model is assigned first because setupValidation binds checks to its reference lists and
     * setDefaults writes its kind and VAT mode. Seller data is filled only when the seller NIP is
     * still null and a context is available.
     */
    @Override
    public BorderPane buildFormView(FakturaDb model) {
        this.model = model;
        setupValidation();
        setDefaults();
        if (model.getSprzedawcaNip() == null && kontekstProperty.get() != null) {
            fillSellerData(kontekstProperty.get());
        }

        itemsView = new FakturaItemsView(model, produktService, slownikService, calculator, resourceBundle);
        itemsView.setActions(actions);
        // Po każdym przeliczeniu pozycji odświeżamy podsumowanie rozliczenia.
        itemsView.setPoPrzeliczeniu(this::recompute);
        detailsView = new FakturaDetailsView(model, podmiotService, actions, resourceBundle);

        // Totals are recalculated before the rows are rebuilt and before the first recompute
        // further down, so both work on the current item values.
        calculator.recalculateTotals(model);
        // This must run before buildAdvanceInvoicesSection, which renders one row view for each
        // entry already in advanceRows. If it ran later, an opened invoice would show an empty
        // list.
        reconstructAdvanceRows();

        VBox mainLayout = new VBox(10.0);
        mainLayout.setPadding(new Insets(10.0));
        mainLayout.setFillWidth(true);

        Label typeInfo = new Label(resourceBundle.getString("roz.typeInfo"));
        typeInfo.getStyleClass().add("text-muted");
        typeInfo.setWrapText(true);

        List<TitledPane> panes = new ArrayList<>();
        panes.add(createPane(resourceBundle.getString("section.header"), buildHeaderSection()));
        panes.add(createPane(resourceBundle.getString("section.contractor"), buildContractorSection()));
        panes.add(createPane(resourceBundle.getString("section.transactionData"), buildTransactionDataSection()));
        panes.add(createPane(resourceBundle.getString("section.annotationsAndTransport"), detailsView.getAnnotationsView()));
        panes.add(createPane(resourceBundle.getString("section.settlementPositions"), buildPositionsSection()));
        panes.add(createPane(resourceBundle.getString("section.advanceInvoices"), buildAdvanceInvoicesSection()));
        panes.add(createPane(resourceBundle.getString("section.summary"), buildSettlementSummary()));

        mainLayout.getChildren().add(typeInfo);
        mainLayout.getChildren().addAll(panes);

        // A currency change re-runs the preview. The amount labels also pick up the new currency
        // suffix through their own bindings in kwota.
        model.kodWalutyProperty().addListener((obs, o, n) -> recompute());
        recompute();
        refreshLists();
        return wrapWithValidationSummary(mainLayout);
    }

    /**
     * The added check reports an error only when both reference lists are null or empty. For
     * example, an empty KSeF list with one non-KSeF number passes. Partial advances with only a
     * date and an amount do not satisfy it.
     */
    @Override
    protected void setupValidation() {
        super.setupValidation();
        // Co najmniej jedna faktura zaliczkowa (KSeF lub poza KSeF)
        validator.createCheck()
                .dependsOn("refKsef", model.fakturyZaliczkoweKsefProperty())
                .dependsOn("refPoza", model.fakturyZaliczkoweProperty())
                .withMethod(c -> {
                    List<String> ksef = c.get("refKsef");
                    List<String> poza = c.get("refPoza");
                    boolean empty = (ksef == null || ksef.isEmpty())
                            && (poza == null || poza.isEmpty());
                    if (empty) {
                        c.error(resourceBundle.getString("validation.rozRequiresAdvanceReference"));
                    }
                })
                .immediate();
    }

    @Override
    protected void setDefaults() {
        super.setDefaults();
        // Wymuszamy rodzaj faktury ROZ; domyślnie VAT liczony od netto.
        model.setRodzajFaktury("ROZ");
        // An existing VAT calculation mode is kept; FROM_NET is only a fallback for null.
        if (model.getVatCalculationMode() == null) {
            model.setVatCalculationMode(VatCalculationMode.FROM_NET);
        }
    }

    // ---------------------------------------------------------------
    // SECTION: Advance Invoices
    // ---------------------------------------------------------------

    private Node buildAdvanceInvoicesSection() {
        // The picker, the two add buttons, the column header and the row views share
        // rowsContainer. Each add or remove also updates advanceRows and syncs the model.
        VBox container = new VBox(12);

        // Picker — wybór zaliczkowej z listy dostępnych (KSeF + poza KSeF w jednej kolumnie)
        ComboBox<FakturaDb> zalCombo = new ComboBox<>();
        // The items are copied into the combo box. Choosing one adds nothing until the
        // add-from-list button is pressed.
        zalCombo.getItems().setAll(availableAdvanceInvoices);
        zalCombo.setMaxWidth(Double.MAX_VALUE);
        zalCombo.setPromptText(resourceBundle.getString("prompt.selectAdvanceInvoice"));
        HBox.setHgrow(zalCombo, Priority.ALWAYS);
        // The conversion is one-way. The display text joins the number, issue date, total,
        // currency and buyer name, and null fields show as empty text or are left out. fromString
        // returns null because the combo box is never made editable here.
        zalCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(FakturaDb f) {
                if (f == null) return "";
                return f.getNumerFaktury()
                        + " • " + (f.getDataWystawienia() != null ? f.getDataWystawienia() : "")
                        + " • " + (f.getKwotaOgol() != null ? f.getKwotaOgol() : "")
                        + " " + (f.getKodWaluty() != null ? f.getKodWaluty() : "")
                        + (f.getNabywcaNazwa() != null ? " • " + f.getNabywcaNazwa() : "");
            }
            @Override
            public FakturaDb fromString(String s) { return null; }
        });

        // Ręcznie edytowalna lista wierszy
        VBox rowsContainer = new VBox(6);
        rowsContainer.setFillWidth(true);

        // Buttons + picker sit on one row next to each other instead of stacking.
        Button addFromPicker = new Button(resourceBundle.getString("button.addAdvanceFromList"));
        Button addManual = new Button(resourceBundle.getString("button.addAdvanceManual"));

        // With nothing selected, the handler does nothing. A duplicate produces a warning and no
        // new row. Otherwise the row uses the KSeF number when it has text, marked as KSeF, and
        // falls back to the plain invoice number. Copying the issue date and total means
        // syncRowsTo also turns the row into a partial advance whenever both are non-null.
        addFromPicker.setOnAction(e -> {
            FakturaDb selected = zalCombo.getValue();
            if (selected == null) return;
            if (jestNaLiscie(selected)) {
                actions.notifyUser("Faktura zaliczkowa " + selected.getNumerFaktury()
                        + " jest już na liście rozliczanych zaliczek",
                    resourceBundle.getString("section.advanceInvoices"), "warning");
                return;
            }
            AdvanceRow row = new AdvanceRow();
            boolean ksef = hasText(selected.getNumerKSeF());
            row.ksef.set(ksef);
            row.number.set(ksef ? selected.getNumerKSeF() : selected.getNumerFaktury());
            row.date.set(selected.getDataWystawienia());
            row.amount.set(selected.getKwotaOgol());
            // addManual is passed as the node that row removal hands to the focus helper.
            addRow(row, rowsContainer, addManual);
        });

        // A manual row starts unchecked, with an empty number and no date or amount. It
        // contributes nothing to the model until it is filled in.
        addManual.setOnAction(e -> addRow(new AdvanceRow(), rowsContainer, addManual));

        HBox pickerBar = new HBox(8, zalCombo, addFromPicker, addManual);
        pickerBar.setAlignment(Pos.CENTER_LEFT);

        // Column header
        HBox columnHeader = new HBox(8);
        // These widths (70, 160, 140, 90) match the preferred widths of the controls in
        // buildRowView, so headers line up with their columns. The blank 90-wide header sits above
        // the remove buttons.
        columnHeader.getChildren().addAll(
                fixedHeader("label.advanceRefKsef", 70),
                growHeader("label.advanceRefNumber"),
                fixedHeader("label.advanceDate", 160),
                fixedHeader("label.advanceAmount", 140),
                fixedHeader("", 90)
        );

        // Rows rebuilt from an opened invoice are rendered here without syncing, since they
        // already mirror the model.
        for (AdvanceRow row : advanceRows) {
            rowsContainer.getChildren().add(buildRowView(row, rowsContainer, addManual));
        }

        container.getChildren().addAll(pickerBar,
                new Separator(),
                columnHeader,
                rowsContainer
        );
        return container;
    }

    /** Czy faktura zaliczkowa jest już na liście (po numerze KSeF lub numerze faktury). */
    boolean jestNaLiscie(FakturaDb zaliczka) {
        for (AdvanceRow row : advanceRows) {
            String number = row.number.get() == null ? "" : row.number.get().trim();
            if (!number.isEmpty()
                    && (number.equalsIgnoreCase(trimmed(zaliczka.getNumerKSeF()))
                        || number.equals(trimmed(zaliczka.getNumerFaktury())))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null becomes an empty string, which can never match, because blank row numbers are skipped
     * before the comparison.
     */
    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The model and summary are synced right away, so a row added from the picker is counted
     * before the user edits anything.
     */
    private void addRow(AdvanceRow row, VBox rowsContainer, Node nastepca) {
        advanceRows.add(row);
        rowsContainer.getChildren().add(buildRowView(row, rowsContainer, nastepca));
        syncAdvancesToModel();
    }

    /**
     * Each control is bound bidirectionally to its row property, so it starts with the row's
     * current value. Each also has a listener that syncs the model on every change. For the amount
     * field, that listener sits on row.amount rather than on the text.
     */
    private Node buildRowView(AdvanceRow row, VBox rowsContainer, Node nastepca) {
        CheckBox ksef = new CheckBox();
        ksef.setPrefWidth(70);
        ksef.selectedProperty().bindBidirectional(row.ksef);
        ksef.selectedProperty().addListener((obs, o, n) -> syncAdvancesToModel());

        TextField number = new TextField();
        HBox.setHgrow(number, Priority.ALWAYS);
        number.setMaxWidth(Double.MAX_VALUE);
        number.textProperty().bindBidirectional(row.number);
        number.textProperty().addListener((obs, o, n) -> syncAdvancesToModel());

        DatePicker date = new PoleDaty();
        date.setPrefWidth(160);
        date.valueProperty().bindBidirectional(row.date);
        date.valueProperty().addListener((obs, o, n) -> syncAdvancesToModel());

        TextField amount = new TextField();
        amount.setPrefWidth(140);
        amount.setPromptText("0.00");
        PolaKwot.zwiaz(amount, row.amount);
        row.amount.addListener((obs, o, n) -> syncAdvancesToModel());

        Button remove = new Button(resourceBundle.getString("button.removeAdvance"));
        remove.setPrefWidth(90);

        HBox view = new HBox(8, ksef, number, date, amount, remove);
        view.setAlignment(Pos.CENTER_LEFT);

        // The focus helper is called with the row view and the following node while the view is
        // still attached. After that, the row is removed from both the list and the container, and
        // the model is re-synced so its references drop the row.
        remove.setOnAction(e -> {
            FokusFormularza.przeniesPrzedUsunieciem(view, nastepca);
            advanceRows.remove(row);
            rowsContainer.getChildren().remove(view);
            syncAdvancesToModel();
        });
        return view;
    }

    /**
     * Przepisuje bieżące {@link #advanceRows} do faktury podpiętej pod
     * formularz i przelicza podgląd rozliczenia.
     */
    void syncAdvancesToModel() {
        syncRowsTo(model);
        recompute();
    }

    /**
     * Rozdziela wiersze na referencje KSeF i poza KSeF (tylko z wpisanym numerem)
     * oraz zaliczki częściowe (tylko z datą i kwotą) i ustawia je w fakturze docelowej.
     */
    void syncRowsTo(FakturaDb target) {
        List<String> ksefRefs = new ArrayList<>();
        List<String> pozaRefs = new ArrayList<>();
        List<FakturaZaliczkaCzesciowa> zaliczki = new ArrayList<>();
        for (AdvanceRow row : advanceRows) {
            String number = row.number.get();
            if (hasText(number)) {
                if (row.ksef.get()) {
                    ksefRefs.add(number.trim());
                } else {
                    pozaRefs.add(number.trim());
                }
            }
            if (row.date.get() != null && row.amount.get() != null) {
                FakturaZaliczkaCzesciowa z = new FakturaZaliczkaCzesciowa();
                z.setP6Z(row.date.get());
                z.setP15Z(row.amount.get());
                zaliczki.add(z);
            }
        }
        // setAll replaces the previous contents, so deleted or blanked rows disappear from the
        // invoice as well.
        target.getFakturyZaliczkoweKsef().setAll(ksefRefs);
        target.getFakturyZaliczkowe().setAll(pozaRefs);
        target.getZaliczkiCzesciowe().setAll(zaliczki);
    }

    /** Przelicza podsumowanie rozliczenia i uwagi z aktualnego stanu faktury. */
    private void recompute() {
        RozSettlementPreview.Podglad podglad;
        try {
            podglad = podgladRozliczenia.apply(model);
        } catch (RuntimeException e) {
            // Podgląd jest tylko podpowiedzią; przy błędzie zostawiamy poprzednie kwoty
            // i informujemy, że kwota po rozliczeniu zostanie policzona przy zapisie.
            log.warn("Nie udało się policzyć podglądu rozliczenia zaliczek", e);
            settlementNotes.set("Nie udało się sprawdzić faktur zaliczkowych —"
                    + " kwotę po rozliczeniu policzy zapis.");
            return;
        }
        transactionValue.set(podglad.wartosc());
        sumAdvances.set(podglad.odjeto());
        remaining.set(podglad.doZaplaty());
        settlementNotes.set(uwagi(podglad));
    }

    /** Tekst uwag do rozliczenia: zdublowane zaliczki, nieodjęte zaliczki albo ostrzeżenia podglądu. */
    static String uwagi(RozSettlementPreview.Podglad podglad) {
        if (!podglad.zdublowane().isEmpty()) {
            return "Ta sama faktura zaliczkowa jest wskazana więcej niż raz ("
                    + String.join("; ", podglad.zdublowane())
                    + ") — usuń powtórzony wiersz, inaczej faktury nie da się zapisać.";
        }
        if (podglad.saZaliczki() && !podglad.rozliczone()) {
            String przyczyna = podglad.bezPodzialu().isEmpty()
                    ? String.join(" ", podglad.ostrzezenia())
                    : "Program nie może odjąć: " + String.join("; ", podglad.bezPodzialu()) + ".";
            return "Zaliczki nie zostaną odjęte — faktura zapisze się z pełną kwotą do zapłaty. "
                    + przyczyna;
        }
        return String.join(" ", podglad.ostrzezenia());
    }

    /**
     * Rekonstruuje {@link #advanceRows} z aktualnej listy zaliczek faktury.
     * Wywoływane na starcie {@link #buildFormView(FakturaDb)}, żeby przy
     * otwarciu istniejącej faktury ROZ wiersze UI odzwierciedlały jej stan.
     */
    void reconstructAdvanceRows() {
        reconstructRowsFrom(model);
    }

    /**
     * Odtwarza wiersze UI z referencji KSeF, referencji poza KSeF
     * i zaliczek częściowych podanej faktury.
     */
    void reconstructRowsFrom(FakturaDb source) {
        // Clearing first keeps repeated calls from stacking rows. No model sync happens here; the
        // source lists are only read.
        advanceRows.clear();
        for (String nr : source.getFakturyZaliczkoweKsef()) {
            AdvanceRow row = new AdvanceRow();
            row.ksef.set(true);
            row.number.set(nr);
            advanceRows.add(row);
        }
        for (String nr : source.getFakturyZaliczkowe()) {
            AdvanceRow row = new AdvanceRow();
            row.ksef.set(false);
            row.number.set(nr);
            advanceRows.add(row);
        }
        // Zaliczki częściowe trafiają do advanceRows jako wiersze z datą i kwotą.
        for (FakturaZaliczkaCzesciowa z : source.getZaliczkiCzesciowe()) {
            AdvanceRow row = new AdvanceRow();
            row.date.set(z.getP6Z());
            row.amount.set(z.getP15Z());
            advanceRows.add(row);
        }
    }

    // ---------------------------------------------------------------
    // Live settlement summary
    // ---------------------------------------------------------------

    private Node buildSettlementSummary() {
        // The grid has label and value columns. The separator in grid row 2 spans both columns.
        GridPane grid = new GridPane();
        grid.setHgap(50);
        grid.setVgap(10);

        Label lblFull = new Label(resourceBundle.getString("label.transactionValue"));
        lblFull.getStyleClass().add("text-muted");
        Label valFull = new Label();
        valFull.textProperty().bind(kwota(transactionValue));

        Label lblAdv = new Label(resourceBundle.getString("label.advancesTotal"));
        lblAdv.getStyleClass().add("text-muted");
        Label valAdv = new Label();
        valAdv.textProperty().bind(kwota(sumAdvances));

        Label lblRemaining = new Label(resourceBundle.getString("label.remainingToPay"));
        lblRemaining.getStyleClass().add("title-4");
        Label valRemaining = new Label();
        valRemaining.textProperty().bind(kwota(remaining));
        valRemaining.getStyleClass().add("title-4");

        grid.add(lblFull, 0, 0);
        grid.add(valFull, 1, 0);
        grid.add(lblAdv, 0, 1);
        grid.add(valAdv, 1, 1);
        grid.add(new Separator(), 0, 2, 2, 1);
        grid.add(lblRemaining, 0, 3);
        grid.add(valRemaining, 1, 3);

        Label notes = new Label();
        notes.textProperty().bind(settlementNotes);
        notes.setWrapText(true);
        notes.setMaxWidth(Double.MAX_VALUE);
        notes.getStyleClass().add("warning");
        // The notes label is shown only when there is text. Binding managed to visible means a
        // hidden label takes no layout space.
        notes.visibleProperty().bind(settlementNotes.isNotEmpty());
        notes.managedProperty().bind(notes.visibleProperty());

        return new VBox(10, grid, notes);
    }

    /**
     * The binding re-evaluates when either the amount or the invoice currency changes. It appends
     * a space and the currency code after the formatted amount, or nothing when the code is null.
     */
    private StringBinding kwota(ObjectProperty<BigDecimal> wartosc) {
        return Bindings.createStringBinding(
                () -> InvoicePriceHelper.formatMoneyPl(wartosc.get())
                        + (model.getKodWaluty() == null ? "" : " " + model.getKodWaluty()),
                wartosc, model.kodWalutyProperty());
    }

    // ---------------------------------------------------------------
    // small helpers / inner row model
    // ---------------------------------------------------------------

    private Label fixedHeader(String key, double width) {
        // An empty key yields a blank label without a resource bundle lookup. It is used for the
        // column above the remove buttons.
        Label label = new Label(key.isEmpty() ? "" : resourceBundle.getString(key));
        label.getStyleClass().add("text-muted");
        label.setPrefWidth(width);
        return label;
    }

    private Label growHeader(String key) {
        Label label = new Label(resourceBundle.getString(key));
        label.getStyleClass().add("text-muted");
        label.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(label, Priority.ALWAYS);
        return label;
    }

    /** UI-only model for one row in the advances list. */
    static final class AdvanceRow {
        final BooleanProperty ksef = new SimpleBooleanProperty(false);
        final StringProperty number = new SimpleStringProperty("");
        final ObjectProperty<LocalDate> date = new SimpleObjectProperty<>();
        final ObjectProperty<BigDecimal> amount = new SimpleObjectProperty<>();
    }
}
