/*
 * Builds JavaFX form views for a model of type T and wires every input to one shared ValidatorFX
 * validator. The field factory methods create controls, copy their parsed text into the caller's
 * properties and register a check that decorates the control. The wrapper methods place the
 * content in a BorderPane and can add a summary bar on top that refreshes whenever the validator's
 * result or the feedback flag changes. Error lines stay hidden until showValidationFeedback() is
 * called, while warnings show at once. Date-field errors come in from outside through
 * przeliczBledneDaty, which adds its own check on the first call.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.abstracts;

import eu.ixrifen.eu.ewkadesktop.controllers.FilterableComboBox;
import eu.ixrifen.eu.ewkadesktop.controls.LastLocationManager;
import eu.ixrifen.eu.ewkadesktop.persistance.model.WartoscSlownikowa;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import lombok.Getter;
import lombok.Setter;

import net.synedra.validatorfx.Severity;
import net.synedra.validatorfx.ValidationMessage;
import net.synedra.validatorfx.Validator;

public abstract class AbstractFormBuilder<T> {

    /**
     * Every check created by this class is registered here, so the summary bar and the field
     * decorations reflect all fields built by the same builder instance.
     */
    @Getter
    protected final Validator validator = new Validator();
    /**
     * Model formularza, na którym operuje dany formularz
     */
    @Getter
    protected T model;
    @Setter
    @Getter
    protected boolean trybTworzenia = true;
    /**
     * Kontroluje, czy podsumowanie błędów walidacji ma być widoczne. Domyślnie ukryte — pojawia się dopiero po
     * wywołaniu {@link #showValidationFeedback()}.
     */
    @Getter
    protected final BooleanProperty validationFeedbackVisible = new SimpleBooleanProperty(false);

    /** Liczba pól daty z nieczytelnym wpisem; dopóki jest większa od zera, formularz nie przechodzi walidacji. */
    private final IntegerProperty liczbaBlednychDat = new SimpleIntegerProperty(0);

    /** Czy sprawdzenie błędnych dat jest już zarejestrowane w walidatorze. */
    private boolean kontrolaBlednychDat;

    /**
     * Buduje gotowy widok formularza dla przekazanego modelu.
     */
    public abstract BorderPane buildFormView(T model);

    /**
     * Opakowuje treść w przewijalny widok, bez podsumowania walidacji.
     */
    protected BorderPane wrapInScrollPane(Node content) {
        BorderPane view = new BorderPane();
        ScrollPane scrollPane = new ScrollPane(content);
        // Fit-to-width stretches the content horizontally, while fit-to-height stays off so a tall
        // form scrolls vertically instead of being squeezed to the viewport.
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(false);
        scrollPane.getStyleClass().add("edge-to-edge");
        view.setCenter(scrollPane);
        return view;
    }

    /**
     * Wrapper ze scrollowaniem i podsumowaniem walidacji.
     * <p>
     * Użyj dla dużych formularzy z wieloma sekcjami i polami.
     */
    protected BorderPane wrapInScrollPaneWithValidationSummary(Node content) {
        BorderPane view = wrapInScrollPane(content);
        // The summary is placed in the top region, outside the ScrollPane in the center, so it
        // stays in view while the form scrolls.
        attachValidationSummary(view);
        return view;
    }

    /**
     * Wrapper z podsumowaniem walidacji, bez scrollowania.
     * <p>
     * Podsumowanie nie przewija się razem z zawartością.
     */
    protected BorderPane wrapWithValidationSummary(Node content) {
        BorderPane view = new BorderPane();
        view.setCenter(content);
        attachValidationSummary(view);
        return view;
    }

    /**
     * Tworzy pasek podsumowania błędów i ostrzeżeń walidacji utrzymywanych przez walidator {@link #validator} i
     * umieszcza go przy górnej krawędzi widoku.
     */
    private void attachValidationSummary(BorderPane view) {
        VBox errorBox = new VBox(4);
        errorBox.setPadding(new Insets(10, 14, 10, 14));
        errorBox.setStyle("-fx-background-color: #fdecea; -fx-border-color: #f5c2c7; -fx-border-width: 0 0 1 0;");

        Label title = new Label("Formularz zawiera błędy walidacji:");
        title.setStyle("-fx-font-weight: bold; -fx-text-fill: #8b1c1c;");

        Label errorsLabel = new Label();
        errorsLabel.setWrapText(true);
        errorsLabel.setStyle("-fx-text-fill: #8b1c1c;");
        errorBox.getChildren().addAll(title, errorsLabel);
        // Hiding and unmanaging together means the box takes no layout space until refresh decides
        // it has something to show.
        errorBox.setVisible(false);
        errorBox.setManaged(false);

        // Drugi pasek, łagodny, dla ostrzeżeń (Severity.WARNING); widoczny niezależnie od validationFeedbackVisible.
        VBox warnBox = new VBox(4);
        warnBox.setPadding(new Insets(10, 14, 10, 14));
        warnBox.setStyle("-fx-background-color: #fff6e5; -fx-border-color: #f0c98a; -fx-border-width: 0 0 1 0;");

        Label warnTitle = new Label("Zwróć uwagę:");
        warnTitle.setStyle("-fx-font-weight: bold; -fx-text-fill: #8a5a00;");

        Label warningsLabel = new Label();
        warningsLabel.setWrapText(true);
        warningsLabel.setStyle("-fx-text-fill: #8a5a00;");
        warnBox.getChildren().addAll(warnTitle, warningsLabel);
        warnBox.setVisible(false);
        warnBox.setManaged(false);

        // The outer box is hidden too, so an empty summary leaves no gap above the form.
        VBox summaryBox = new VBox(errorBox, warnBox);
        summaryBox.setVisible(false);
        summaryBox.setManaged(false);

        // Recomputes both bars from the validator's current result. Messages are filtered by
        // severity, repeated texts are dropped and each line gets a "- " prefix. For example, two
        // empty required fields with the same message plus one bad number give two error lines,
        // not three.
        Runnable refresh = () -> {
            var messages = validator.getValidationResult().getMessages();

            List<String> errors = messages.stream()
                    .filter(m -> m.getSeverity() == Severity.ERROR)
                    .map(ValidationMessage::getText)
                    .distinct()
                    .collect(Collectors.toList());

            // Errors need both at least one message and the feedback flag, so a fresh form shows
            // no red bar until showValidationFeedback() is called.
            boolean hasErrors = !errors.isEmpty() && validationFeedbackVisible.get();
            errorBox.setVisible(hasErrors);
            errorBox.setManaged(hasErrors);
            errorsLabel.setText(errors.stream().map(msg -> "- " + msg).collect(Collectors.joining("\n")));

            List<String> warnings = messages.stream()
                    .filter(m -> m.getSeverity() == Severity.WARNING)
                    .map(ValidationMessage::getText)
                    .distinct()
                    .collect(Collectors.toList());

            boolean hasWarnings = !warnings.isEmpty();
            warnBox.setVisible(hasWarnings);
            warnBox.setManaged(hasWarnings);
            warningsLabel.setText(warnings.stream().map(msg -> "- " + msg).collect(Collectors.joining("\n")));

            summaryBox.setVisible(hasErrors || hasWarnings);
            summaryBox.setManaged(hasErrors || hasWarnings);
        };

        // Refresh runs on every new validation result and on every flag change. The initial run
        // syncs the bars with checks that were registered before the summary was attached.
        validator.validationResultProperty().addListener((o, old, v) -> refresh.run());
        validationFeedbackVisible.addListener((o, old, v) -> refresh.run());
        refresh.run();
        view.setTop(summaryBox);
    }

    /**
     * Pokazuje podsumowanie błędów walidacji (jeśli takowe istnieją). Bez tego wywołania podsumowanie błędów
     * pozostaje ukryte.
     */
    public void showValidationFeedback() {
        // The flag's listener triggers the refresh. If the flag is already true, no change event
        // fires, but the bars are already current because they also follow the validation results.
        validationFeedbackVisible.set(true);
    }

    /**
     * Przyjmuje liczbę błędnych pól daty formularza; przy pierwszym wywołaniu rejestruje w walidatorze
     * sprawdzenie, które zgłasza błąd, dopóki ta liczba jest większa od zera.
     */
    public void przeliczBledneDaty(int liczba) {
        // The flag ensures the check is created only once, however many times this is called.
        // Later calls only change the counted value, which the immediate check re-evaluates. For
        // example, passing 2 yields the error ending "(błędnych pól: 2)", and passing 0 clears it.
        if (!kontrolaBlednychDat) {
            kontrolaBlednychDat = true;
            validator.createCheck()
                    .dependsOn("bledneDaty", liczbaBlednychDat)
                    .withMethod(c -> {
                        Number bledne = c.get("bledneDaty");
                        if (bledne != null && bledne.intValue() > 0) {
                            c.error("Popraw daty w formacie dd.MM.rrrr (błędnych pól: " + bledne.intValue() + ")");
                        }
                    })
                    .immediate();
        }
        // The value is set after registration so that the dependency change reaches the
        // already-created check.
        liczbaBlednychDat.set(liczba);
    }

    /**
     * Zwraca własność sterującą widocznością podsumowania błędów walidacji.
     */
    public BooleanProperty validationFeedbackVisibleProperty() {
        return validationFeedbackVisible;
    }

    protected VBox createWhiteSection(String title) {
        // The header is the first child, so callers append their fields below it with 15 px
        // spacing.
        VBox section = new VBox(15);
        section.setPadding(new Insets(20));
        section.getStyleClass().add("section");
        Label header = new Label(title);
        header.getStyleClass().add("title-4");
        section.getChildren().add(header);
        return section;
    }

    protected void addGridField(GridPane grid, String labelText, Node field, int colIdx) {
        VBox box = new VBox(5);
        Label lbl = new Label(labelText);
        lbl.getStyleClass().addAll("text-small", "text-muted");
        box.getChildren().addAll(lbl, field);
        // Every field goes into row 0, so the grid forms a single row and colIdx picks the column.
        // Reusing a column index puts two boxes in the same cell.
        grid.add(box, colIdx, 0);
    }

    protected TextField createBigDecimalField(ObjectProperty<BigDecimal> property, String validatorName) {
        TextField field = new TextField();
        field.setPromptText("0.00");
        if (property.get() != null) {
            field.setText(property.get().toString());
        }
        // A comma is turned into a dot before parsing, so "12,50" sets 12.50. Unparseable text
        // leaves the property at its previous value, and the check below reports the error. Blank
        // text clears the property to null.
        field.textProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && !newVal.trim().isEmpty()) {
                try {
                    String normalized = newVal.replace(",", ".");
                    property.set(new BigDecimal(normalized));
                } catch (NumberFormatException ignored) {
                }
            } else {
                property.set(null);
            }
        });
        // The check repeats the same comma-to-dot parse on the raw text. Empty text passes, so the
        // field is optional unless a required check is also added.
        validator.createCheck()
                .dependsOn(validatorName, field.textProperty())
                .withMethod(c -> {
                    String text = c.get(validatorName);
                    if (text != null && !text.isEmpty()) {
                        try {
                            new BigDecimal(text.replace(",", "."));
                        } catch (NumberFormatException e) {
                            c.error("Nieprawidłowy format liczby");
                        }
                    }
                })
                .decorates(field)
                .immediate();
        return field;
    }

    protected Node createDictionaryField(StringProperty targetProperty, List<WartoscSlownikowa> items) {
        // The combo shows getWartosc() to the user but writes only getKlucz() into targetProperty.
        FilterableComboBox<WartoscSlownikowa> comboBox = new FilterableComboBox<>();
        comboBox.setAllItems(items);
        comboBox.setMaxWidth(Double.MAX_VALUE);
        // A small preferred width lets the surrounding layout shrink the combo, while the
        // unbounded maximum lets it grow to fill the available space.
        comboBox.setPrefWidth(100);

        StringConverter<WartoscSlownikowa> converter = new StringConverter<>() {
            @Override
            public String toString(WartoscSlownikowa object) {
                return object != null ? object.getWartosc() : "";
            }

            @Override
            public WartoscSlownikowa fromString(String string) {
                // Typed text maps to the first item whose display value matches ignoring case;
                // with no match the result is null.
                return items.stream()
                        .filter(item -> item.getWartosc().equalsIgnoreCase(string))
                        .findFirst()
                        .orElse(null);
            }
        };
        comboBox.setConverter(converter);

        // Cell factory z zawijaniem tekstu
        comboBox.setCellFactory(listView -> new javafx.scene.control.ListCell<>() {
            private final Label label = new Label();

            {
                label.setWrapText(true);
                // The label's width follows the cell width minus 25, so long dictionary values
                // wrap inside the popup instead of widening it. The value is shown through the
                // graphic, and the cell's own text stays null.
                label.prefWidthProperty().bind(widthProperty().subtract(25));
                label.setStyle("-fx-padding: 5px;");
            }

            @Override
            protected void updateItem(WartoscSlownikowa item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so empty cells must drop the label left over
                // from a previous item.
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    label.setText(converter.toString(item));
                    setGraphic(label);
                    setText(null);
                }
            }
        });

        // The initial selection happens before the listener is added, so showing the stored key
        // does not write it back. If no item has that key, the combo stays empty and the property
        // keeps its value.
        String currentKey = targetProperty.get();
        if (currentKey != null) {
            items.stream().filter(ws -> ws.getKlucz().equals(currentKey)).findFirst().ifPresent(comboBox::setValue);
        }
        comboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                targetProperty.set(newVal.getKlucz());
            } else {
                targetProperty.set(null);
            }
        });
        return comboBox;
    }

    protected Node createFileSelectionField(StringProperty property, String prompt, FileChooser.ExtensionFilter filter) {
        TextField textField = new TextField();
        // The two-way binding means both typed paths and chosen files reach the property.
        textField.textProperty().bindBidirectional(property);
        textField.setPromptText(prompt);
        HBox.setHgrow(textField, Priority.ALWAYS);

        Button btn = new Button("...");
        btn.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            fc.setTitle("Wybierz plik");
            if (filter != null) {
                fc.getExtensionFilters().add(filter);
            }
            // The chooser opens at the remembered location and saves the new one only after a file
            // is picked. Cancelling leaves the text untouched.
            LastLocationManager.configureFileChooser(fc);
            File file = fc.showOpenDialog(btn.getScene().getWindow());
            if (file != null) {
                // Setting the text updates the property through the binding, which also re-runs
                // any check that depends on it.
                textField.setText(file.getAbsolutePath());
                LastLocationManager.saveLastLocation(file);
            }
        });
        return new HBox(5, textField, btn);
    }

    protected TextField createIntegerField(ObjectProperty<Integer> property, String varName) {
        TextField field = new TextField();
        if (property.get() != null) {
            field.setText(property.get().toString());
        }
        field.textProperty().addListener((obs, o, n) -> {
            // The text is trimmed before parsing, so " 42 " sets 42. Non-integers such as "4.2",
            // or values outside int range that make Integer.parseInt throw, leave the property
            // unchanged, and the check below reports them.
            if (n != null && !n.trim().isEmpty()) {
                try {
                    property.set(Integer.parseInt(n.trim()));
                } catch (NumberFormatException e) { /* Ignoruj, walidacja złapie */ }
            } else {
                property.set(null);
            }
        });
        validator.createCheck().dependsOn(varName, field.textProperty()).withMethod(c -> {
            String val = c.get(varName);
            if (val != null && !val.isEmpty()) {
                try {
                    Integer.parseInt(val.trim());
                } catch (NumberFormatException e) {
                    c.error("Wartość musi być liczbą całkowitą");
                }
            }
        }).decorates(field).immediate();
        return field;
    }

    protected void setupRequiredValidation(Control control, String key, String message) {
        // Only text input controls get a check; any other Control passed here gets no validation.
        // Text that is null, empty or only whitespace is an error.
        if (control instanceof TextInputControl tic) {
            validator.createCheck()
                    .dependsOn(key, tic.textProperty())
                    .withMethod(c -> {
                        String val = c.get(key);
                        if (val == null || val.trim().isEmpty()) c.error(message);
                    })
                    .decorates(control).immediate();
        }
    }

    /**
     * An empty path passes. A non-empty path must name an existing regular file, so a directory
     * also fails. The file system is checked only when the property changes, not later.
     */
    protected void setupFileExistsValidation(Node control, StringProperty property, String key, String message) {
        validator.createCheck().dependsOn(key, property).withMethod(c -> {
            String val = c.get(key);
            if (val != null && !val.trim().isEmpty()) {
                File f = new File(val);
                if (!f.exists() || !f.isFile()) c.error(message);
            }
        }).decorates(control).immediate();
    }
}
