/*
 * Shows a popup with a search field over a list of contexts and reports the chosen context to a
 * single callback. Items flow from masterData through filteredData into sortedData, which the list
 * displays; typing swaps the filter predicate. A choice comes from Enter in the search field (the
 * first sorted row), a mouse click, or Enter in the list. showUnder needs an anchor in a showing
 * window and resets the search each time the popup opens.
 */
package eu.ixrifen.eu.ewkadesktop.controls;

import com.dlsc.gemsfx.SearchTextField;

import eu.ixrifen.eu.ewkadesktop.helpers.KontekstSearchFilter;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

/**
 * Wyskakujący panel wyboru kontekstu z wyszukiwaniem.
 */
public class KontekstSwitcherPopup extends Popup {

    final SearchTextField searchField = new SearchTextField();
    final ListView<Kontekst> listView = new ListView<>();

    private final ObservableList<Kontekst> masterData =
            FXCollections.observableArrayList();
    private final FilteredList<Kontekst> filteredData =
            new FilteredList<>(masterData, k -> true);
    /**
     * Sorts by name case-insensitively, with null names first.
     */
    private final SortedList<Kontekst> sortedData = new SortedList<>(
            filteredData, Comparator.comparing(Kontekst::getNazwa,
            Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));

    /**
     * Holds one listener only; a later setter call replaces it, and null turns selection reporting
     * off.
     */
    private Consumer<Kontekst> onContextSelected;

    public KontekstSwitcherPopup() {

        listView.setItems(sortedData);
        listView.setPrefHeight(240.0);
        TablePlaceholders.ustaw(listView, "kontekst.switcher.empty");
        listView.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(final Kontekst k, final boolean empty) {

                super.updateItem(k, empty);
                if (empty || k == null) {
                    setText(null);
                } else {
                    // A null name or tax number prints as empty text, and the number is appended
                    // in parentheses only when not blank, e.g. name A with number 1 shows "A (1)".
                    final String nazwa = k.getNazwa() != null ? k.getNazwa() : "";
                    final String nip = k.getNip() != null ? k.getNip() : "";
                    setText(nip.isBlank() ? nazwa : nazwa + " (" + nip + ")");
                }
            }
        });

        // Each text change builds a fresh predicate from KontekstSearchFilter.
        searchField.textProperty().addListener((obs, oldValue, newValue) ->
                filteredData.setPredicate(KontekstSearchFilter.predicate(newValue)));
        // Enter in the search field picks the first visible row in sorted order; with no rows
        // nothing happens.
        searchField.setOnAction(event -> {
            if (!sortedData.isEmpty()) {
                fireSelected(sortedData.get(0));
            }
        });
        // Any click, even on an empty area, fires the current selection; fireSelected drops null.
        listView.setOnMouseClicked(event -> fireSelected(listView.getSelectionModel().getSelectedItem()));
        listView.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fireSelected(listView.getSelectionModel().getSelectedItem());
            }
        });

        final VBox content = new VBox(8, searchField, listView);
        content.setPrefWidth(640.0);
        content.getStyleClass().add("kontekst-switcher-popup");
        getContent().add(content);
        // Clicking outside the popup or pressing Escape hides it; selecting a context does not
        // hide it.
        setAutoHide(true);
        setHideOnEscape(true);
    }

    /** Zastępuje listę kontekstów; bieżący filtr wyszukiwania pozostaje aktywny. */
    public void setItems(final List<Kontekst> konteksty) {

        // A null list counts as empty, and the predicate on filteredData stays, so the new items
        // are filtered by the current text.
        masterData.setAll(
                konteksty != null ? konteksty : List.of());
    }

    public void setOnContextSelected(final Consumer<Kontekst> onContextSelected) {

        this.onContextSelected = onContextSelected;
    }

    public void setSearchPrompt(final String prompt) {

        searchField.setPromptText(prompt);
    }

    /** Pozycjonuje popup pod [anchor], czyści wyszukiwanie i kopiuje style sceny kotwicy. */
    public void showUnder(final Node anchor) {

        // Clearing before showing resets the filter through the text listener whenever the field
        // held text.
        searchField.clear();
        // The popup opens at the anchor's bottom-left corner in screen coordinates; localToScreen
        // needs the anchor to be in a showing window.
        final Bounds bounds = anchor.localToScreen(anchor.getBoundsInLocal());
        show(anchor, bounds.getMinX(), bounds.getMaxY());
        if (getScene() != null && anchor.getScene() != null) {
            // Copies the anchor scene's stylesheets, replacing any copied earlier, so the popup
            // matches the anchor's styling.
            getScene().getStylesheets().setAll(anchor.getScene().getStylesheets());
        }
        // The focus request is deferred with runLater, so it runs after show has returned.
        Platform.runLater(searchField::requestFocus);
    }

    private void fireSelected(final Kontekst kontekst) {

        // A null context or a missing callback is ignored.
        if (kontekst != null && onContextSelected != null) {
            onContextSelected.accept(kontekst);
        }
    }
}
