/*
 * Builds the invoice header grid: the number with automatic numbering, the type and currency
 * choices from dictionaries, the dates, the place, the KSeF number, the system info, the VAT
 * exchange rate and the tax obligation fields. Text and date inputs are bound both ways to the
 * shared FakturaDb, while the two dictionary selectors write the chosen key into the model through
 * listeners. getView creates the selectors and attaches their listeners before loadDictionaries
 * fills them and restores the model's current choice, so that restoring a choice writes the same
 * key back. The creation timestamp is filled in only when missing and is shown as text that is not
 * bound to the model. The tax obligation inputs and their info panel come from one
 * FakturaTaxObligationView built over the same model.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections;

import eu.ixrifen.eu.ewkadesktop.controllers.FilterableComboBox;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.FakturaActions;
import eu.ixrifen.eu.ewkadesktop.controls.PoleDaty;
import eu.ixrifen.eu.ewkadesktop.helpers.DataWytworzeniaFaktury;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.PolaKwot;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.WartoscSlownikowa;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignA;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;

public class FakturaHeaderView extends FakturaView {

    /**
     * Renders the creation timestamp to the second, in year-month-day then hours:minutes:seconds
     * order.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final FakturaDb model;
    private final SlownikService slownikService;
    private final FakturaActions actions;
    private final ResourceBundle resourceBundle;
    /**
     * May be null; when present it is appended in brackets to the number label and to the
     * auto-number tooltip.
     */
    private final String          numberingSchemeName;
    /**
     * Used only as prompt text in the number field, with "FV/..." when it is null.
     */
    private final String          numberingSchemePattern;

    /**
     * Held as fields so that loadDictionaries can fill them; both are null until getView creates
     * them.
     */
    private FilterableComboBox<WartoscSlownikowa> rodzajCombo;
    private FilterableComboBox<WartoscSlownikowa> walutaCombo;

    public FakturaHeaderView(FakturaDb model,
                             SlownikService slownikService,
                             FakturaActions actions,
                             ResourceBundle resourceBundle,
                             String numberingSchemeName,
                             String numberingSchemePattern) {
        this.model                  = model;
        this.slownikService         = slownikService;
        this.actions                = actions;
        this.resourceBundle         = resourceBundle;
        this.numberingSchemeName    = numberingSchemeName;
        this.numberingSchemePattern = numberingSchemePattern;
    }

    public Node getView() {
        GridPane grid = new GridPane();
        grid.setPadding(new Insets(10));
        grid.setHgap(10);
        grid.setVgap(10);
        ColumnConstraints c = new ColumnConstraints();
        // The same constraint object is added for all three columns, giving each about a third of
        // the width.
        c.setPercentWidth(33.3);
        grid.getColumnConstraints().addAll(c, c, c);

        rodzajCombo = new FilterableComboBox<>();
        rodzajCombo.setMaxWidth(Double.MAX_VALUE);
        rodzajCombo.setConverter(FakturaConverters.createDictionaryConverter(rodzajCombo));
        // A null selection is ignored, so clearing the selector does not erase the model's invoice
        // type.
        rodzajCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                model.setRodzajFaktury(newVal.getKlucz());
            }
        });

        walutaCombo = new FilterableComboBox<>();
        walutaCombo.setMaxWidth(Double.MAX_VALUE);
        walutaCombo.setConverter(FakturaConverters.createDictionaryConverter(walutaCombo));
        walutaCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                model.setKodWaluty(newVal.getKlucz());
            }
        });
        // Has to run after both selectors and their listeners exist, so restoring the saved choice
        // also passes through the listeners.
        loadDictionaries();

        TextField nrField = new TextField();
        nrField.textProperty().bindBidirectional(model.numerFakturyProperty());
        nrField.setPromptText(numberingSchemePattern != null ? numberingSchemePattern : "FV/...");
        // setup is not declared in this class; it receives the number field for validation.
        setup.addNumerFakturyValidation(nrField);

        HBox.setHgrow(nrField, Priority.ALWAYS);
        Button btnAuto = new Button();
        FontIcon icon = new FontIcon(MaterialDesignA.AUTO_FIX);
        icon.setIconSize(16);
        btnAuto.setGraphic(icon);
        String autoTooltip = resourceBundle.getString("tooltip.generateNextNumber")
                           + (numberingSchemeName != null ? " [" + numberingSchemeName + "]" : "");
        btnAuto.setTooltip(new Tooltip(autoTooltip));
        btnAuto.setOnAction(event -> {
            if (actions != null) {
                // The new number is written to the model, and the bound number field then shows
                // it.
                actions.autoNumberInvoice(newNumber -> model.setNumerFaktury(newNumber));
            }
        });
        HBox nrBox = new HBox(5, nrField, btnAuto);
        nrBox.setAlignment(Pos.CENTER_LEFT);

        DatePicker dateWyst = new PoleDaty();
        dateWyst.setMaxWidth(Double.MAX_VALUE);
        dateWyst.valueProperty().bindBidirectional(model.dataWystawieniaProperty());

        DatePicker dateSprz = new PoleDaty();
        dateSprz.setMaxWidth(Double.MAX_VALUE);
        dateSprz.valueProperty().bindBidirectional(model.dataSprzedazyProperty());

        TextField dateWytwField = new TextField();
        dateWytwField.setEditable(false);
        dateWytwField.getStyleClass().add("readonly-field");
        // A missing creation date is stamped with the current time, while an existing one is kept,
        // so reopening an invoice does not change it.
        if (model.getDataWytworzenia() == null) {
            DataWytworzeniaFaktury.ustawTeraz(model);
        }
        // The text is set once here and is not bound, so later changes to the model's creation
        // date do not appear in this field.
        dateWytwField.setText(DataWytworzeniaFaktury.wCzasieKomputera(model).format(DATE_TIME_FORMATTER));

        TextField miejsceField = new TextField();
        miejsceField.textProperty().bindBidirectional(model.miejsceWystawieniaProperty());

        TextField kursVatField = new TextField();
        kursVatField.setPromptText(resourceBundle.getString("prompt.vatExchangeRate"));
        PolaKwot.zwiaz(kursVatField, model.kursWalutyZProperty());
        HBox.setHgrow(kursVatField, Priority.ALWAYS);
        Node kursVatBox = buildVatExchangeRateBox(kursVatField);

        TextField nrKsef = new TextField();
        nrKsef.textProperty().bindBidirectional(model.numerKSeFProperty());

        TextField systemInfoField = new TextField();
        systemInfoField.textProperty().bindBidirectional(model.systemInfoProperty());
        // The field is read-only for the user but stays bound, so any change to the model's system
        // info still shows here.
        systemInfoField.setEditable(false);

        // One instance supplies both period pickers, the obligation combo, the obligation date
        // picker and the info panel, so all of them work over the same model.
        FakturaTaxObligationView obowiazek = new FakturaTaxObligationView(model, resourceBundle);

        // addToGrid stacks a label over its input in a single cell, filling the three equal
        // columns row by row.
        addToGrid(grid, buildInvoiceNumberLabel(), nrBox,                 0, 0);
        addToGrid(grid, resourceBundle.getString("label.type"),     rodzajCombo,    1, 0);
        addToGrid(grid, resourceBundle.getString("label.currency"), walutaCombo,    2, 0);

        addToGrid(grid, resourceBundle.getString("label.issueDate"),     dateWyst,      0, 1);
        addToGrid(grid, resourceBundle.getString("label.saleDate"),      dateSprz,      1, 1);
        addToGrid(grid, resourceBundle.getString("label.creationDate"),  dateWytwField, 2, 1);

        addToGrid(grid, resourceBundle.getString("label.issuePlace"),    miejsceField,    0, 2);
        addToGrid(grid, resourceBundle.getString("label.ksefNumber"),    nrKsef,          1, 2);
        addToGrid(grid, resourceBundle.getString("label.systemInfo"),    systemInfoField, 2, 2);

        grid.add(new Separator(), 0, 3, 3, 1);
        grid.add(new Label(resourceBundle.getString("label.additionalData")), 0, 4, 3, 1);

        addToGrid(grid, resourceBundle.getString("label.salePeriodFrom"),             obowiazek.buildSalePeriodFromPicker(),         0, 5);
        addToGrid(grid, resourceBundle.getString("label.salePeriodTo"),               obowiazek.buildSalePeriodToPicker(),           1, 5);
        addToGrid(grid, resourceBundle.getString("label.vatExchangeRateLabel"),       kursVatBox,                                    2, 5);
        addToGrid(grid, resourceBundle.getString("label.taxObligationType"),          obowiazek.buildTaxObligationCombo(),           0, 6);
        addToGrid(grid, resourceBundle.getString("label.taxObligationDate"),          obowiazek.buildTaxObligationDatePicker(),      1, 6);

        // The obligation info spans all three columns below the additional data rows.
        grid.add(obowiazek.buildTaxObligationInfo(), 0, 7, 3, 1);

        return grid;
    }

    private Node buildVatExchangeRateBox(TextField kursVatField) {
        Button btnFetch = new Button();
        btnFetch.setId("btnFetchHeaderRate");
        FontIcon icoFetch = new FontIcon(MaterialDesignC.CLOUD_DOWNLOAD);
        icoFetch.setIconSize(16);
        btnFetch.setGraphic(icoFetch);
        btnFetch.setTooltip(new Tooltip(resourceBundle.getString("tooltip.fetchVatExchangeRate")));
        // Binding managed to visible means a hidden button takes no space, and the rate field then
        // fills the row.
        btnFetch.managedProperty().bind(btnFetch.visibleProperty());
        // Visibility is decided once, when the view is built, from whether actions exist and
        // report exchange rate support.
        btnFetch.setVisible(actions != null && actions.supportsExchangeRate());

        Label lblInfo = new Label();
        lblInfo.setId("lblHeaderRateInfo");
        lblInfo.getStyleClass().addAll("text-small", "text-muted");
        lblInfo.managedProperty().bind(lblInfo.visibleProperty());
        // The info label stays hidden and takes no space until a fetched rate gives it text.
        lblInfo.visibleProperty().bind(lblInfo.textProperty().isNotEmpty());

        String prefix = resourceBundle.getString("label.rateFromDay");
        btnFetch.setOnAction(event -> {
            if (actions == null) {
                return;
            }
            // Uses the currency code that is in the model at click time. A null result or a null
            // rate leaves the previous rate and info text in place.
            actions.fetchExchangeRateForInvoice(model.getKodWaluty(), model, dto -> {
                if (dto != null && dto.getKurs() != null) {
                    model.setKursWalutyZ(dto.getKurs());
                    // The label shows the localized prefix followed by the day the fetched rate
                    // comes from.
                    lblInfo.setText(prefix + " " + dto.getKursZDnia());
                }
            });
        });

        HBox row = new HBox(5, kursVatField, btnFetch);
        row.setAlignment(Pos.CENTER_LEFT);
        return new VBox(2, row, lblInfo);
    }

    private void loadDictionaries() {
        // Each selector gets the full list of its dictionary before the proforma check below can
        // narrow the type list.
        rodzajCombo.setAllItems(slownikService.getAllValues("TRodzajFaktury"));
        walutaCombo.setAllItems(slownikService.getAllValues("TKodWaluty"));

        // A proforma keeps its type: the selector offers only that entry and is locked
        if (InvoiceTypeHelper.isProforma(model.getRodzajFaktury())) {
            WartoscSlownikowa pozycjaProforma = new WartoscSlownikowa();
            pozycjaProforma.setKlucz("PROFORMA");
            pozycjaProforma.setWartosc(InvoiceTypeHelper.displayName("PROFORMA"));
            rodzajCombo.setAllItems(List.of(pozycjaProforma));
            rodzajCombo.setValue(pozycjaProforma);
            rodzajCombo.setDisable(true);
        }

        // Matches entries by key against the model's values; when nothing matches, the selector
        // stays empty and the model is not changed.
        if (model.getRodzajFaktury() != null) {
            rodzajCombo.getItems().stream()
                    .filter(w -> w.getKlucz().equals(model.getRodzajFaktury()))
                    .findFirst().ifPresent(rodzajCombo::setValue);
        }
        if (model.getKodWaluty() != null) {
            walutaCombo.getItems().stream()
                    .filter(w -> w.getKlucz().equals(model.getKodWaluty()))
                    .findFirst().ifPresent(walutaCombo::setValue);
        }
    }

    private void addToGrid(GridPane grid, String label, Node field, int col, int row) {
        VBox vbox = new VBox(2, new Label(label), field);
        grid.add(vbox, col, row);
    }

    private String buildInvoiceNumberLabel() {
        // A null or blank scheme name gives the plain localized label; a name such as "Main" gives
        // the label followed by " [Main]".
        if (numberingSchemeName == null || numberingSchemeName.isBlank()) {
            return resourceBundle.getString("label.invoiceNumber");
        }
        return resourceBundle.getString("label.invoiceNumber") + " [" + numberingSchemeName + "]";
    }
}
