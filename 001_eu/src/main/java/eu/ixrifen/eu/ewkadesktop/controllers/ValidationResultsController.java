/*
 * Fills a validation-results window for one invoice in one of two modes sharing a single table.
 * displayExtended shows extended validation messages with a level icon, a target description and a
 * formatted message. displayXsd shows raw XSD error strings with a fixed error icon, a constant
 * target label and a translated message. Each call replaces the title, summary, placeholder,
 * columns and items, so the table holds only one row type at a time. The message columns share
 * wrappingTextCell so that long text wraps and rows grow to fit.
 */
package eu.ixrifen.eu.ewkadesktop.controllers;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controls.TablePlaceholders;
import eu.ixrifen.eu.ewkadesktop.helpers.ValidationTargetLabels;
import eu.ixrifen.eu.ewkadesktop.helpers.validation.XsdValidationMessageTranslator;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationMessage;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;

public class ValidationResultsController extends AbstractController {

    @FXML
    private Label summaryLabel;

    /**
     * Declared with a wildcard because the same table holds ExtendedValidationMessage rows in one
     * mode and String rows in the other.
     */
    @FXML
    private TableView<?> tableView;

    public void displayExtended(FakturaDb faktura, List<ExtendedValidationMessage> issues) {
        getCurrentStage().setTitle("Walidacja faktury");
        // With three issues the summary reads "Faktura <number> zawiera 3 problem(y) walidacji.".
        summaryLabel.setText("Faktura " + faktura.getNumerFaktury() + " zawiera " + issues.size()
            + " problem(y) walidacji.");
        summaryLabel.getStyleClass().add("text-muted");
        TablePlaceholders.ustaw(tableView, "validationResults.extended.empty");
        // The unchecked cast holds because the columns and items are both replaced below with
        // matching types.
        TableView<ExtendedValidationMessage> table = (TableView<ExtendedValidationMessage>) tableView;
        table.getColumns().setAll(List.of(
            buildLevelIconColumn(),
            buildExtendedTargetColumn(),
            buildExtendedMessageColumn()));
        table.getItems().setAll(issues);
        // A non-positive fixed cell size turns off fixed row height, so rows can grow to fit
        // wrapped message text.
        table.setFixedCellSize(-1);
    }

    public void displayXsd(FakturaDb faktura, List<String> xsdErrors) {
        getCurrentStage().setTitle("Walidacja faktury");
        summaryLabel.setText("Faktura " + faktura.getNumerFaktury()
            + " nie przeszła walidacji XSD. Walidacja rozszerzona nie została uruchomiona.");
        TablePlaceholders.ustaw(tableView, "validationResults.xsd.empty");
        TableView<String> table = (TableView<String>) tableView;
        table.getColumns().setAll(List.of(
            buildXsdIconColumn(),
            buildXsdTargetColumn(),
            buildXsdMessageColumn()));
        table.getItems().setAll(xsdErrors);
        table.setFixedCellSize(-1);
    }

    // ── Extended validation columns ───────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private TableColumn<ExtendedValidationMessage, ExtendedValidationMessage> buildLevelIconColumn() {
        TableColumn<ExtendedValidationMessage, ExtendedValidationMessage> column = new TableColumn<>("Typ");
        // The whole message is the cell value, so the icon cell can read its level.
        column.setCellValueFactory(d -> new SimpleObjectProperty<>(d.getValue()));
        column.setPrefWidth(52);
        column.setMinWidth(52);
        column.setMaxWidth(52);
        column.setSortable(false);
        column.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(ExtendedValidationMessage item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused across rows, so an empty cell clears its icon, text and
                // tooltip.
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                    setTooltip(null);
                    return;
                }
                FontIcon icon = new FontIcon();
                icon.setIconSize(18);
                // Only WARNING and SUGGESTION set an icon literal, colour and tooltip; other
                // levels get an icon with none set.
                switch (item.getLevel()) {
                    case WARNING -> {
                        icon.setIconLiteral("mdi2a-alert-circle-outline");
                        icon.setIconColor(Color.DARKORANGE);
                        setTooltip(new Tooltip("Ostrzeżenie"));
                    }
                    case SUGGESTION -> {
                        icon.setIconLiteral("mdi2l-lightbulb-on-outline");
                        icon.setIconColor(Color.ROYALBLUE);
                        setTooltip(new Tooltip("Sugestia"));
                    }
                    default -> {
                    }
                }
                setGraphic(icon);
                setText(null);
            }
        });
        return column;
    }

    private TableColumn<ExtendedValidationMessage, String> buildExtendedTargetColumn() {
        TableColumn<ExtendedValidationMessage, String> column = new TableColumn<>("Pole");
        // The target text comes from the ValidationTargetLabels helper applied to the whole
        // message.
        column.setCellValueFactory(d -> new ReadOnlyStringWrapper(ValidationTargetLabels.describeTarget(d.getValue())));
        column.setPrefWidth(320);
        return column;
    }

    private TableColumn<ExtendedValidationMessage, String> buildExtendedMessageColumn() {
        TableColumn<ExtendedValidationMessage, String> column = new TableColumn<>("Co sprawdzić");
        column.setCellValueFactory(d -> new ReadOnlyStringWrapper(ValidationTargetLabels.formatMessage(d.getValue())));
        column.setPrefWidth(920);
        column.setCellFactory(ValidationResultsController::wrappingTextCell);
        return column;
    }

    // ── XSD validation columns ────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private TableColumn<String, String> buildXsdIconColumn() {
        TableColumn<String, String> column = new TableColumn<>("Typ");
        // The raw error string is used only to tell filled cells from empty ones; every filled row
        // gets the same red icon.
        column.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue()));
        column.setPrefWidth(52);
        column.setMinWidth(52);
        column.setMaxWidth(52);
        column.setSortable(false);
        column.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                    return;
                }
                FontIcon icon = new FontIcon("mdi2a-alert-circle-outline");
                icon.setIconSize(18);
                icon.setIconColor(Color.FIREBRICK);
                setGraphic(icon);
                setText(null);
                setTooltip(new Tooltip("Błąd XSD"));
            }
        });
        return column;
    }

    private TableColumn<String, String> buildXsdTargetColumn() {
        TableColumn<String, String> column = new TableColumn<>("Pole");
        // Every XSD row shows the same target label, because a raw schema error carries no field
        // mapping here.
        column.setCellValueFactory(d -> new ReadOnlyStringWrapper("Zgodność XML ze schematem FA(3)"));
        column.setPrefWidth(320);
        return column;
    }

    private TableColumn<String, String> buildXsdMessageColumn() {
        TableColumn<String, String> column = new TableColumn<>("Co sprawdzić");
        // Raw schema errors are passed through XsdValidationMessageTranslator before display.
        column.setCellValueFactory(d -> new ReadOnlyStringWrapper(XsdValidationMessageTranslator.translate(d.getValue())));
        column.setCellFactory(ValidationResultsController::wrappingTextCell);
        return column;
    }

    /**
     * Renders the text in a wrapping Label set as the graphic, since the cell's own text would not
     * wrap onto several lines.
     */
    private static <S> TableCell<S, String> wrappingTextCell(TableColumn<S, String> column) {
        return new TableCell<>() {
            private final Label label = new Label();

            {
                label.setWrapText(true);
                label.setMaxWidth(Double.MAX_VALUE);
                // Computed height lets each row's height follow the wrapped label.
                setPrefHeight(Region.USE_COMPUTED_SIZE);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Blank strings are shown as empty cells, just like null values.
                if (empty || item == null || item.isBlank()) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                label.setText(item);
                // The label is 16 pixels narrower than the column but never under 120: a 400-pixel
                // column gives 384, a 100-pixel column gives 120.
                label.setPrefWidth(Math.max(column.getWidth() - 16, 120));
                setText(null);
                setGraphic(label);
            }
        };
    }
}
