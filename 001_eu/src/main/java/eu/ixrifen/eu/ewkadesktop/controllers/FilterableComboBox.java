/*
 * Provides an editable combo box that filters its drop-down list as the user types and resolves
 * the typed text back to a list item. Editor text changes go through handleEditorTextChanged,
 * which clears any stale selection, narrows the FilteredList wrapped around the full item list and
 * opens or closes the popup. Enter, the editor's action event and focus loss commit the text
 * through resolveFromEditorText and selectItem. Every programmatic editor write goes through
 * updateEditorText, whose flag stops the text listener from treating the code's own writes as
 * typing.
 */
package eu.ixrifen.eu.ewkadesktop.controllers;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

public class FilterableComboBox<T> extends ComboBox<T> {
    /**
     * Full unfiltered item list; resolution and setAllItems search this list, so items hidden by
     * the current filter can still be matched.
     */
    private final ObservableList<T> originalItems;
    private final FilteredList<T> filteredItems;
    /**
     * True only while updateEditorText writes the editor, so the text listener skips the change it
     * causes.
     */
    private boolean updatingEditorText;

    public FilterableComboBox() {
        this(FXCollections.observableArrayList());
    }

    public FilterableComboBox(List<T> items) {
        this.originalItems = FXCollections.observableArrayList(items);
        this.filteredItems = new FilteredList<>(originalItems, t -> true);
        this.setItems(filteredItems);

        this.setEditable(true);

        getEditor().textProperty().addListener((obs, oldValue, newValue) -> handleEditorTextChanged(newValue));
        valueProperty().addListener((obs, oldValue, newValue) -> syncEditorWithSelection(newValue));

        getEditor().setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // Enter picks the first visible match, so typing part of a name and pressing Enter
                // selects it; with nothing visible it falls back to an exact-text commit.
                if (!filteredItems.isEmpty()) {
                    selectItem(filteredItems.getFirst());
                } else {
                    commitEditorText();
                }
                this.hide();
            }
        });
        getEditor().setOnAction(event -> commitEditorText());
        // On focus loss the text is committed and the filter cleared, so the next time the list
        // opens it shows every item.
        getEditor().focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
            if (!isNowFocused) {
                commitEditorText();
                resetFilter();
            }
        });
    }

    private void handleEditorTextChanged(String newValue) {
        if (updatingEditorText) {
            return;
        }

        T selected = this.getSelectionModel().getSelectedItem();
        // Text equal to the selected item's display text is a sync from the selection, not typing,
        // so neither the selection nor the filter changes.
        if (selected != null && Objects.equals(getStringValue(selected), newValue)) {
            return;
        }

        // Editing away from a selected item drops the selection; the typed text is then written
        // back in case clearing the value changed the editor.
        if (selected != null || getValue() != null) {
            clearCurrentSelection();
            updateEditorText(newValue);
        }

        filterItems(newValue);

        // The popup is only opened or closed while the user is typing in a focused editor, not for
        // programmatic text changes.
        if (getEditor().isFocused()) {
            if (filteredItems.isEmpty()) {
                this.hide();
            } else if (!this.isShowing()) {
                this.show();
            }
        }
    }

    private void filterItems(String filter) {
        String normalizedFilter = normalize(filter);
        if (normalizedFilter.isEmpty()) {
            filteredItems.setPredicate(t -> true);
        } else {
            filteredItems.setPredicate(t -> {
                String stringValue = normalize(getStringValue(t));
                return stringValue.contains(normalizedFilter);
            });
        }
    }

    private void commitEditorText() {
        String editorText = this.getEditor().getText();
        T resolved = resolveFromEditorText(editorText);
        if (resolved != null) {
            selectItem(resolved);
            return;
        }

        // Non-blank text that matches no item leaves the selection untouched; only blank text
        // clears it.
        if (editorText == null || editorText.isBlank()) {
            clearCurrentSelection();
        }
    }

    /**
     * The converter gets first chance; if it yields null or an item not in the list, the first item
     * whose normalized display
     * text equals the normalized input wins, e.g. " Foo " matches "foo".
     */
    private T resolveFromEditorText(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }

        StringConverter<T> converter = getConverter();
        if (converter != null) {
            T converted = converter.fromString(text);
            // A converter result counts only if an equal item is in the full list, so the
            // converter cannot introduce an item that is not on offer.
            if (converted != null && originalItems.contains(converted)) {
                return converted;
            }
        }

        return originalItems.stream()
            .filter(item -> normalize(getStringValue(item)).equals(normalize(text)))
            .findFirst()
            .orElse(null);
    }

    private void selectItem(T item) {
        this.getSelectionModel().select(item);
        syncEditorWithSelection(item);
    }

    private void syncEditorWithSelection(T selection) {
        // A null selection keeps whatever is in the editor, so clearing the value does not wipe
        // typed text.
        String displayValue = selection == null ? this.getEditor().getText() : getStringValue(selection);
        updateEditorText(displayValue);
    }

    private void updateEditorText(String value) {
        String safeValue = value == null ? "" : value;
        // Writing identical text is skipped, avoiding a needless text-change event.
        if (Objects.equals(this.getEditor().getText(), safeValue)) {
            return;
        }
        updatingEditorText = true;
        try {
            this.getEditor().setText(safeValue);
        } finally {
            updatingEditorText = false;
        }
    }

    private void resetFilter() {
        filterItems("");
    }

    private void clearCurrentSelection() {
        this.getSelectionModel().clearSelection();
        if (getValue() != null) {
            setValue(null);
        }
    }

    private String getStringValue(T t) {
        if (getConverter() != null) {
            return getConverter().toString(t);
        }
        return t != null ? t.toString() : "";
    }

    /**
     * Replaces all items, keeping the current selection or the typed editor text where possible.
     */
    public void setAllItems(List<T> items) {
        // Selection and text are read before setAll, because replacing the backing list may
        // disturb the selection.
        String editorText = this.getEditor().getText();
        T selectedItem = this.getSelectionModel().getSelectedItem();

        originalItems.setAll(items);
        // The new list is filtered by the current editor text, so the popup stays consistent with
        // what is typed.
        filterItems(editorText);

        if (selectedItem != null && originalItems.contains(selectedItem)) {
            selectItem(selectedItem);
        } else if (editorText != null && !editorText.isBlank()) {
            T resolved = resolveFromEditorText(editorText);
            if (resolved != null) {
                selectItem(resolved);
            } else {
                preserveTypedEditorTextWithoutSelection(editorText);
            }
        } else {
            preserveTypedEditorTextWithoutSelection("");
        }
    }

    private void preserveTypedEditorTextWithoutSelection(String editorText) {
        clearCurrentSelection();
        updateEditorText(editorText);
        this.getSelectionModel().clearSelection();
        // A value left over that is not among the new items is dropped, so the box never holds a
        // value outside its list.
        if (getValue() != null && !originalItems.contains(getValue())) {
            setValue(null);
        }
    }

    private String normalize(String value) {
        if (value == null) {
            return "";
        }
        // Locale.ROOT keeps case folding independent of the default locale; for example, "FOO" and
        // " foo" both normalize to "foo".
        return value.trim().toLowerCase(Locale.ROOT);
    }
}
