/*
 * Builds the invoice export form and keeps it in step with the model and the chosen format. The
 * constructor's capability map decides which formats are offered, and applyFormat decides which
 * period and parameter fields are shown; a format listener recomputes the dates and visibility on
 * each change. The range option and the JPK year and month fields write dates back into the model
 * through listeners. Four validator checks re-run when the format or their own field changes, so a
 * field reports errors only while its format uses it.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.export;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormBuilder;
import eu.ixrifen.eu.ewkadesktop.controllers.export.model.DateRangeOption;
import eu.ixrifen.eu.ewkadesktop.controllers.export.model.InvoiceExportModel;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.FormatCapabilities;
import eu.ixrifen.eu.ewkadesktop.enums.CelZlozeniaJpk;
import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.enums.JpkExportMode;
import eu.ixrifen.eu.ewkadesktop.helpers.JpkV7OkresStruktury;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Formularz okna eksportu faktur: format, okres i parametry, które wybrany format przyjmuje.
 * Widoczność pól i ich sprawdzanie wynikają z {@link FormatCapabilities} formatu.
 */
public class InvoiceExportFormBuilder extends AbstractFormBuilder<InvoiceExportModel> {

    /** Formaty z zarejestrowaną strategią i ich zdolności. */
    private final Map<ExportFormat, FormatCapabilities> capabilities;

    /**
     * Kept as given; a format missing from the map is neither offered in the combo nor given any
     * parameters.
     */
    public InvoiceExportFormBuilder(Map<ExportFormat, FormatCapabilities> capabilities) {
        this.capabilities = capabilities;
    }

    /** Zdolności formatu; format bez strategii nie przyjmuje żadnych parametrów. */
    FormatCapabilities capabilitiesOf(ExportFormat format) {
        // A null format, as before any choice, is treated like a format without a strategy.
        return format == null ? FormatCapabilities.NEUTRAL
                : capabilities.getOrDefault(format, FormatCapabilities.NEUTRAL);
    }

    /** Formaty do wyboru, w kolejności ich deklaracji. */
    List<ExportFormat> availableFormats() {
        // The order follows the enum, not the map: with PDF_ZIP and JPK_V7M3 registered the list
        // is PDF_ZIP, JPK_V7M3.
        return Arrays.stream(ExportFormat.values()).filter(capabilities::containsKey).toList();
    }

    @Override
    public BorderPane buildFormView(InvoiceExportModel model) {
        // Stored in the inherited field because addChecks reads the model from there.
        this.model = model;
        List<ExportFormat> formats = availableFormats();
        // A stored format that is not offered is replaced by the first offered one; no listener
        // exists yet, so the applyFormat call further down covers it. With no formats the model is
        // left alone.
        if (!formats.isEmpty() && !formats.contains(model.getFormat().get())) {
            model.getFormat().set(formats.get(0));
        }

        VBox layout = new VBox(20);
        layout.setPadding(new Insets(20));
        layout.setFillWidth(true);

        // --- Format ---
        VBox formatSection = createWhiteSection("Format eksportu");
        ComboBox<ExportFormat> formatCombo = new ComboBox<>(FXCollections.observableArrayList(formats));
        formatCombo.setMaxWidth(Double.MAX_VALUE);
        formatCombo.valueProperty().bindBidirectional(model.formatProperty());
        formatSection.getChildren().add(fieldBox("Format", formatCombo));
        layout.getChildren().add(formatSection);

        // --- Okres ---
        VBox periodSection = createWhiteSection("Okres");

        ComboBox<DateRangeOption> rangeCombo = new ComboBox<>(FXCollections.observableArrayList(DateRangeOption.values()));
        rangeCombo.setMaxWidth(Double.MAX_VALUE);
        rangeCombo.valueProperty().bindBidirectional(model.dateRangeOptionProperty());
        // Fires for changes from either side of the binding, so every option change recomputes
        // both dates in the model.
        rangeCombo.valueProperty().addListener((obs, old, option) -> model.applyDateRange(option));
        DatePicker fromPicker = new DatePicker();
        fromPicker.valueProperty().bindBidirectional(model.dateFromProperty());
        DatePicker toPicker = new DatePicker();
        toPicker.valueProperty().bindBidirectional(model.dateToProperty());
        // The dates are typed in only for the custom range; the other options fill them in.
        BooleanBinding custom = Bindings.createBooleanBinding(
                () -> model.getDateRangeOption().get() == DateRangeOption.CUSTOM, model.dateRangeOptionProperty());
        fromPicker.disableProperty().bind(custom.not());
        toPicker.disableProperty().bind(custom.not());
        Node rangeBox = new VBox(10, fieldBox("Zakres dat", rangeCombo),
                row(fieldBox("Od", fromPicker), fieldBox("Do", toPicker)));

        TextField yearField = new TextField();
        yearField.textProperty().bindBidirectional(model.jpkYearProperty());
        // Months are the numbers 1 to 12, the range YearMonth.of accepts in the year check.
        ComboBox<Integer> monthCombo = new ComboBox<>(FXCollections.observableArrayList(
                IntStream.rangeClosed(1, 12).boxed().toList()));
        monthCombo.valueProperty().bindBidirectional(model.jpkMonthProperty());
        monthCombo.setMaxWidth(Double.MAX_VALUE);
        ComboBox<Integer> quarterCombo = new ComboBox<>(FXCollections.observableArrayList(1, 2, 3, 4));
        quarterCombo.valueProperty().bindBidirectional(model.jpkQuarterProperty());
        quarterCombo.setMaxWidth(Double.MAX_VALUE);
        Node monthBox = fieldBox("Miesiąc", monthCombo);
        Node quarterBox = fieldBox("Kwartał", quarterCombo);
        // Year, month and quarter share one row; applyFormat hides whichever of month or quarter
        // the format does not use.
        Node periodBox = row(fieldBox("Rok", yearField), monthBox, quarterBox);
        // The period fields keep the dates in step, so the invoices loaded match the JPK period.
        model.jpkYearProperty().addListener((o, a, b) -> model.applyJpkPeriod(model.getFormat().get()));
        model.jpkMonthProperty().addListener((o, a, b) -> model.applyJpkPeriod(model.getFormat().get()));

        periodSection.getChildren().addAll(rangeBox, periodBox);
        layout.getChildren().add(periodSection);

        // --- Parametry ---
        VBox paramSection = createWhiteSection("Parametry");
        TextField departmentField = new TextField();
        departmentField.textProperty().bindBidirectional(model.departmentIdProperty());
        TextField kodUrzeduField = new TextField();
        kodUrzeduField.setPromptText("np. 1471");
        kodUrzeduField.textProperty().bindBidirectional(model.kodUrzeduProperty());
        ComboBox<CelZlozeniaJpk> celCombo = new ComboBox<>(FXCollections.observableArrayList(CelZlozeniaJpk.values()));
        celCombo.valueProperty().bindBidirectional(model.celZlozeniaProperty());
        celCombo.setMaxWidth(Double.MAX_VALUE);
        ComboBox<JpkExportMode> modeCombo = new ComboBox<>(FXCollections.observableArrayList(JpkExportMode.values()));
        modeCombo.valueProperty().bindBidirectional(model.exportModeProperty());
        modeCombo.setMaxWidth(Double.MAX_VALUE);
        Node departmentBox = fieldBox("Identyfikator oddziału", departmentField);
        Node kodUrzeduBox = fieldBox("Kod urzędu skarbowego", kodUrzeduField);
        Node celBox = fieldBox("Cel złożenia", celCombo);
        Node modeBox = fieldBox("Zakres pliku", modeCombo);
        paramSection.getChildren().addAll(departmentBox, kodUrzeduBox, celBox, modeBox);
        layout.getChildren().add(paramSection);

        // Recomputes the visibility of every optional part from the current format's capabilities.
        // For a monthly format the year, month and file scope fields appear, the quarter stays
        // hidden, and the parameter section shows even if no department, office code or purpose is
        // needed.
        Runnable applyFormat = () -> {
            FormatCapabilities caps = capabilitiesOf(model.getFormat().get());
            boolean monthly = caps.periodSelector() == FormatCapabilities.PeriodSelector.MONTH;
            boolean quarterly = caps.periodSelector() == FormatCapabilities.PeriodSelector.QUARTER;
            show(rangeBox, caps.allowsCustomDateRange());
            show(periodBox, monthly || quarterly);
            show(monthBox, monthly);
            show(quarterBox, quarterly);
            show(departmentBox, caps.requiresDepartmentId());
            show(kodUrzeduBox, caps.requiresKodUrzedu());
            show(celBox, caps.allowsCelZlozenia());
            // The file scope choice is offered for any period-based format, monthly or quarterly
            // alike.
            show(modeBox, monthly || quarterly);
            // The whole section is hidden when none of its four fields would show, so no empty
            // card remains.
            show(paramSection, caps.requiresDepartmentId() || caps.requiresKodUrzedu()
                    || caps.allowsCelZlozenia() || monthly || quarterly);
        };
        // Dates are recomputed before visibility: period-based formats get their default period,
        // others get the dates of the current range option.
        model.formatProperty().addListener((obs, old, format) -> {
            FormatCapabilities caps = capabilitiesOf(format);
            if (caps.periodSelector() != FormatCapabilities.PeriodSelector.NONE) {
                model.applyDefaultPeriodForJpkFormat(format);
            } else {
                model.applyDateRange(model.getDateRangeOption().get());
            }
            applyFormat.run();
        });
        // Listeners fire only on changes, so the starting format's visibility is applied once
        // here.
        applyFormat.run();
        // At start a period-based format applies the period already in the year and month fields
        // to the dates, not a default period.
        if (capabilitiesOf(model.getFormat().get()).periodSelector() != FormatCapabilities.PeriodSelector.NONE) {
            model.applyJpkPeriod(model.getFormat().get());
        }

        // Checks come last so the fields and model bindings they observe already exist.
        addChecks(departmentField, kodUrzeduField, yearField, fromPicker);
        return wrapInScrollPaneWithValidationSummary(layout);
    }

    private void addChecks(TextField departmentField, TextField kodUrzeduField, TextField yearField, DatePicker fromPicker) {
        // Each check also depends on the format, so switching format re-runs it and clears errors
        // for fields the new format does not use.
        validator.createCheck()
                .dependsOn("format", model.formatProperty())
                .dependsOn("department", departmentField.textProperty())
                .withMethod(c -> {
                    String v = c.get("department");
                    // Null, empty and whitespace-only text all fail, but only when the format
                    // requires the department id.
                    if (capabilitiesOf(c.get("format")).requiresDepartmentId() && (v == null || v.isBlank())) {
                        c.error("Podaj identyfikator oddziału.");
                    }
                })
                .decorates(departmentField)
                .immediate();
        validator.createCheck()
                .dependsOn("format", model.formatProperty())
                .dependsOn("kodUrzedu", kodUrzeduField.textProperty())
                .withMethod(c -> {
                    String v = c.get("kodUrzedu");
                    // After trimming, exactly four digits must remain: " 1471 " passes, "147" and
                    // "14a1" fail.
                    if (capabilitiesOf(c.get("format")).requiresKodUrzedu()
                            && (v == null || !v.trim().matches("\\d{4}"))) {
                        c.error("Podaj czterocyfrowy kod urzędu skarbowego.");
                    }
                })
                .decorates(kodUrzeduField)
                .immediate();
        validator.createCheck()
                .dependsOn("format", model.formatProperty())
                .dependsOn("year", yearField.textProperty())
                .dependsOn("month", model.jpkMonthProperty())
                .withMethod(c -> {
                    // Formats without a period selector skip the year and month check entirely.
                    FormatCapabilities caps = capabilitiesOf(c.get("format"));
                    if (caps.periodSelector() == FormatCapabilities.PeriodSelector.NONE) {
                        return;
                    }
                    String year = c.get("year");
                    Integer month = c.get("month");
                    // The pattern ensures the parseInt below receives four digits and cannot
                    // throw.
                    if (year == null || !year.trim().matches("\\d{4}") || month == null) {
                        c.error("Podaj rok i miesiąc okresu.");
                        return;
                    }
                    YearMonth okres = YearMonth.of(Integer.parseInt(year.trim()), month);
                    // A null first period means no lower bound; otherwise an earlier period is
                    // rejected with the helper's message.
                    if (caps.pierwszyOkres() != null && okres.isBefore(caps.pierwszyOkres())) {
                        // The Object cast makes the call resolve to String.valueOf(Object), so the
                        // format's label from toString is passed instead of the generic get result
                        // being inferred as another overload's argument.
                        c.error(JpkV7OkresStruktury.komunikatSprzedWzoru(
                                String.valueOf((Object) c.get("format")), caps.pierwszyOkres(), okres));
                    }
                })
                .decorates(yearField)
                .immediate();
        validator.createCheck()
                .dependsOn("format", model.formatProperty())
                .dependsOn("from", model.dateFromProperty())
                .dependsOn("to", model.dateToProperty())
                .withMethod(c -> {
                    // Runs only for formats that show the date range.
                    if (!capabilitiesOf(c.get("format")).allowsCustomDateRange()) {
                        return;
                    }
                    LocalDate from = c.get("from");
                    LocalDate to = c.get("to");
                    // Either date missing is an error; both messages appear on the from picker,
                    // the only field this check decorates.
                    if (from == null || to == null) {
                        c.error("Podaj zakres dat.");
                    } else if (from.isAfter(to)) {
                        // Equal dates pass, giving a one-day range.
                        c.error("Data początkowa jest późniejsza niż końcowa.");
                    }
                })
                .decorates(fromPicker)
                .immediate();
    }

    /**
     * Clearing managed as well as visible takes the node out of layout, so hidden fields leave no
     * gap.
     */
    private static void show(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    /**
     * Places a small muted caption 5 pixels above the field.
     */
    private static Node fieldBox(String label, Node field) {
        Label lbl = new Label(label);
        lbl.getStyleClass().addAll("text-small", "text-muted");
        return new VBox(5, lbl, field);
    }

    /**
     * Every box grows horizontally, so the visible boxes split the row's spare width, 15 pixels
     * apart.
     */
    private static Node row(Node... boxes) {
        HBox row = new HBox(15, boxes);
        for (Node box : boxes) {
            HBox.setHgrow(box, Priority.ALWAYS);
        }
        return row;
    }
}
