/*
 * Lists the invoices of the current context NIP whose JPK period needs checking, and lets the user
 * set their tax obligation kind by hand or accept computed suggestions in bulk. loadData runs
 * JpkPeriodMismatchDetector and PodpowiedzRodzajuObowiazku on a background thread, then fills the
 * shared data list and the podpowiedzi map; the cell factories, clipboard export and both actions
 * read them. The manual path goes from the kind dialog, through a confirmation that decides what
 * happens to invoices with an explicit obligation date, to a background save. A successful save
 * clears the selection and reloads. A run counter stops results from an older check from
 * overwriting newer ones.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.diagnostyka;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.controls.IkonyOkna;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceDirectionClassifier;
import eu.ixrifen.eu.ewkadesktop.helpers.JpkPeriodMismatchDetector;
import eu.ixrifen.eu.ewkadesktop.helpers.JpkPeriodMismatchDetector.Rozbieznosc;
import eu.ixrifen.eu.ewkadesktop.helpers.PodpowiedzRodzajuObowiazku;
import eu.ixrifen.eu.ewkadesktop.helpers.PodpowiedzRodzajuObowiazku.Podpowiedz;
import eu.ixrifen.eu.ewkadesktop.helpers.RodzajObowiazkuPodatkowego;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxObligationLabels;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

import static eu.ixrifen.eu.ewkadesktop.controls.Dialogi.ANULUJ;

@Slf4j
public class JpkOkresyController extends AbstractController implements Initializable {

    /**
     * Used both to read all invoices of a NIP and to write obligation kinds; every call is made
     * inside a Task body, never directly on the FX thread.
     */
    private final FakturaService fakturaService;

    @FXML
    private TableView<Rozbieznosc> tableView;
    @FXML
    private Label summaryLabel;

    /**
     * Backing list of the table; loadData replaces its whole content with setAll, or clears it
     * when there is no NIP or the check failed.
     */
    private final ObservableList<Rozbieznosc> data = FXCollections.observableArrayList();
    /**
     * Suggestions from the latest completed check, keyed by invoice id; sprawdz only stores ids
     * above zero. Read lazily by the Podpowiedź column, the clipboard export and bulk acceptance.
     */
    private final Map<Long, PodpowiedzRodzajuObowiazku.Podpowiedz> podpowiedzi = new HashMap<>();
    /**
     * Incremented on every started check. A finished task applies its result only if its captured
     * number still equals this field: after refreshes numbered 3 and 4, result 3 is dropped even
     * if it finishes last.
     */
    private long przebiegSprawdzania;
    /**
     * Kept because cell value factories, the kind combo and the confirmation texts read labels
     * long after initialize returns.
     */
    private ResourceBundle resourceBundle;

    @Inject
    public JpkOkresyController(FakturaService fakturaService) {
        this.fakturaService = fakturaService;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Assigned before buildColumns so the label lookups in the column lambdas never see a null
        // bundle.
        this.resourceBundle = resources;
        buildColumns();
        tableView.setItems(data);
        // Multiple selection lets both actions act on any number of rows at once.
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        loadData();
    }

    @FXML
    public void refresh(ActionEvent actionEvent) {
        loadData();
    }

    /**
     * Ręczne ustawienie rodzaju obowiązku podatkowego dla zaznaczonych faktur.
     */
    @FXML
    public void ustawRodzajObowiazku(ActionEvent actionEvent) {
        // Nulls are dropped so the empty check and all later counts see only real rows.
        List<Rozbieznosc> zaznaczone = tableView.getSelectionModel().getSelectedItems().stream()
                .filter(Objects::nonNull).toList();
        if (zaznaczone.isEmpty()) {
            informacja("Zaznacz faktury, którym chcesz ustawić rodzaj obowiązku podatkowego.");
            return;
        }
        // Cancelling either dialog ends with an empty Optional and nothing is saved. Otherwise the
        // Boolean from potwierdz decides both which rows doZapisu keeps and whether the service
        // clears their dates. Example: 5 rows, 2 with a date, "skip" chosen gives 3 saved rows.
        wybierzRodzaj().ifPresent(wybor -> potwierdz(zaznaczone, zJawnaData(zaznaczone), wybor.rodzaj())
                .ifPresent(wyczyscDaty -> zapiszWTle(doZapisu(zaznaczone, wyczyscDaty), wybor.rodzaj(), wyczyscDaty)));
    }

    /**
     * Zbiorcze przyjęcie podpowiedzi dla zaznaczonych faktur.
     */
    @FXML
    public void przyjmijPodpowiedzi(ActionEvent actionEvent) {
        // Passes this controller's dialogs and background save as functions, so przyjmij itself
        // touches no stage or service.
        przyjmij(tableView.getSelectionModel().getSelectedItems().stream().filter(Objects::nonNull).toList(),
                podpowiedzi, resourceBundle, this::potwierdzPrzyjecie, this::informacja, this::zapiszPodpowiedziWTle);
    }

    /**
     * Three outcomes: an empty selection gives a message; a selection where no row has a
     * suggestion gives a message pointing to the manual action; otherwise the summary is shown and
     * the groups are saved only if confirmed. Rows without a suggestion never enter the groups, so
     * they are simply left out of the save.
     */
    static void przyjmij(List<Rozbieznosc> zaznaczone, Map<Long, Podpowiedz> podpowiedzi, ResourceBundle bundle,
                         Predicate<String> potwierdz, Consumer<String> informuj,
                         Consumer<Map<RodzajObowiazkuPodatkowego, List<Long>>> zapisz) {
        if (zaznaczone.isEmpty()) {
            informuj.accept("Zaznacz faktury, dla których chcesz przyjąć podpowiedź.");
            return;
        }
        Map<RodzajObowiazkuPodatkowego, List<Long>> grupy = grupujPodpowiedzi(zaznaczone, podpowiedzi);
        if (grupy.isEmpty()) {
            informuj.accept("Zaznaczone faktury nie mają podpowiedzi — program nie znalazł przesłanek. " +
                    "Rodzaj obowiązku wskażesz przyciskiem „Ustaw rodzaj obowiązku…”.");
            return;
        }
        if (potwierdz.test(trescPrzyjecia(bundle, zaznaczone, podpowiedzi))) {
            zapisz.accept(grupy);
        }
    }

    /**
     * Returns true only for OK; ANULUJ or closing the window gives false.
     */
    private boolean potwierdzPrzyjecie(String tresc) {
        Alert alert = Dialogi.potwierdzenie("Podpowiedzi rodzaju obowiązku",
                "Przyjąć podpowiedzi rodzaju obowiązku?", tresc);
        alert.initOwner(getCurrentStage());
        alert.getButtonTypes().setAll(ButtonType.OK, ANULUJ);
        return alert.showAndWait().filter(przycisk -> przycisk == ButtonType.OK).isPresent();
    }

    private void informacja(String tresc) {
        Alert alert = Dialogi.alert(Alert.AlertType.INFORMATION, "Okresy ewidencji JPK", null, tresc);
        alert.initOwner(getCurrentStage());
        alert.showAndWait();
    }

    /**
     * An EnumMap keeps groups in the enum's declaration order. Example: selected ids 7, 9 and 12
     * with suggestions 7 and 12 of one kind and none for 9 give a single entry of that kind with
     * [7, 12].
     */
    static Map<RodzajObowiazkuPodatkowego, List<Long>> grupujPodpowiedzi(List<Rozbieznosc> zaznaczone,
                                                                         Map<Long, Podpowiedz> podpowiedzi) {
        Map<RodzajObowiazkuPodatkowego, List<Long>> grupy = new EnumMap<>(RodzajObowiazkuPodatkowego.class);
        for (Rozbieznosc r : zaznaczone) {
            long id = r.faktura().getId();
            Podpowiedz p = id > 0 ? podpowiedzi.get(id) : null;
            if (p != null) {
                grupy.computeIfAbsent(p.rodzaj(), k -> new ArrayList<>()).add(id);
            }
        }
        return grupy;
    }

    static String trescPrzyjecia(ResourceBundle bundle, List<Rozbieznosc> zaznaczone,
                                 Map<Long, Podpowiedz> podpowiedzi) {
        // Nested as kind, then the text "old period → suggested period", then invoice numbers; the
        // TreeMap sorts transitions by that text, so each kind lists them in a stable order.
        Map<RodzajObowiazkuPodatkowego, Map<String, List<String>>> przejscia = new EnumMap<>(RodzajObowiazkuPodatkowego.class);
        int zPodpowiedzia = 0;
        for (Rozbieznosc r : zaznaczone) {
            long id = r.faktura().getId();
            Podpowiedz p = id > 0 ? podpowiedzi.get(id) : null;
            if (p == null) {
                continue;
            }
            // Counts only rows that have a suggestion; the skipped count is derived from it below.
            zPodpowiedzia++;
            przejscia.computeIfAbsent(p.rodzaj(), k -> new TreeMap<>())
                    .computeIfAbsent("%s → %s".formatted(r.okresEwidencji(), p.okresPoPrzyjeciu()), k -> new ArrayList<>())
                    .add(r.faktura().getNumerFaktury() == null ? "bez numeru" : r.faktura().getNumerFaktury());
        }
        StringBuilder tresc = new StringBuilder();
        tresc.append("Faktur z podpowiedzią: %d.\n".formatted(zPodpowiedzia));
        przejscia.forEach((rodzaj, okresy) -> {
            // The per-kind total adds up all its transitions. Example: two invoices moving from
            // one period and one from another under the same kind print a total of 3, followed by
            // two indented transition lines.
            tresc.append("• %s: %d\n".formatted(TaxObligationLabels.opis(bundle, rodzaj),
                    okresy.values().stream().mapToInt(List::size).sum()));
            okresy.forEach((przejscie, numery) -> tresc.append("    okres %s: %d (%s)\n".formatted(
                    przejscie, numery.size(), skrotListy(numery))));
        });
        // Selected rows minus rows with a suggestion; 6 selected with 4 suggestions reports 2
        // skipped.
        int bezPodpowiedzi = zaznaczone.size() - zPodpowiedzia;
        if (bezPodpowiedzi > 0) {
            tresc.append("Bez podpowiedzi — zostaną pominięte: %d.\n".formatted(bezPodpowiedzi));
        }
        tresc.append("\nPodpowiedź to propozycja programu na podstawie innych faktur tego nabywcy z tą samą " +
                "pozycją albo nazw pozycji — sprawdź jej uzasadnienie w kolumnie „Podpowiedź”. " +
                "Zmiana dotyczy wyłącznie tego, do którego okresu JPK faktura należy. Nie zmienia dokumentu, " +
                "nie tworzy faktury korygującej i nie generuje żadnego pliku JPK — jeśli JPK za te okresy " +
                "już złożono, korektę ewidencji uruchamiasz osobno w oknie eksportu. " +
                "Faktura, której w międzyczasie ktoś wskazał rodzaj obowiązku albo datę, zostanie pominięta.");
        return tresc.toString();
    }

    /**
     * Up to five numbers are shown in full; with 8 numbers the first five are joined and " i 3
     * innych" is appended.
     */
    private static String skrotListy(List<String> numery) {
        if (numery.size() <= 5) {
            return String.join(", ", numery);
        }
        return String.join(", ", numery.subList(0, 5)) + " i %d innych".formatted(numery.size() - 5);
    }

    private void zapiszPodpowiedziWTle(Map<RodzajObowiazkuPodatkowego, List<Long>> grupy) {
        // Computed before the task so the summary can compare it with the count the service
        // reports as actually saved.
        int doZapisu = grupy.values().stream().mapToInt(List::size).sum();
        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() {
                return fakturaService.przyjmijPodpowiedziRodzajuObowiazku(grupy);
            }
        };
        // On success the notice compares saved with expected counts, then clears the selection and
        // reloads. On failure it logs, alerts and reloads, so the table shows what is actually
        // stored.
        executeBackgroundTask(task, null, tableView,
                zapisane -> {
                    getApplication().showNotification(podsumowaniePrzyjecia(zapisane, doZapisu),
                            "Podpowiedzi rodzaju obowiązku", "info");
                    tableView.getSelectionModel().clearSelection();
                    loadData();
                },
                exc -> {
                    log.error("Nie udało się zapisać podpowiedzi rodzaju obowiązku", exc);
                    getApplication().showAlert("Podpowiedzi rodzaju obowiązku",
                            "Nie udało się zapisać zmiany — szczegóły w logu. " +
                                    "Żadna podpowiedź nie została przyjęta.", Alert.AlertType.ERROR);
                    loadData();
                });
    }

    /**
     * Example: 4 saved out of 6 expected appends a note about 2 skipped; when saved is at least
     * the expected count, no note is added.
     */
    static String podsumowaniePrzyjecia(int zapisane, int doZapisu) {
        String tresc = "Przyjęto podpowiedzi rodzaju obowiązku. Liczba faktur: %d.".formatted(zapisane);
        if (zapisane < doZapisu) {
            tresc += " Pominięte, bo w międzyczasie rozstrzygnięte: %d.".formatted(doZapisu - zapisane);
        }
        return tresc;
    }

    /** Zaznaczone faktury z ręcznie wpisaną datą obowiązku podatkowego. */
    static List<Rozbieznosc> zJawnaData(List<Rozbieznosc> zaznaczone) {
        return zaznaczone.stream().filter(r -> r.faktura().getDataObowiazkuPodatkowego() != null).toList();
    }

    /**
     * Co faktycznie trafi do zapisu: bez kasowania daty odpadają faktury z własną
     * datą, bo dla nich okres i tak rozstrzyga data.
     */
    static List<Rozbieznosc> doZapisu(List<Rozbieznosc> zaznaczone, boolean wyczyscDaty) {
        // With clearing, every row goes to the save because its date will be removed. Without
        // clearing, dated rows are dropped since their date decides the period anyway: 5 selected
        // with 2 dated leaves 3.
        return wyczyscDaty
                ? zaznaczone
                : zaznaczone.stream().filter(r -> r.faktura().getDataObowiazkuPodatkowego() == null).toList();
    }

    /**
     * Returns empty on cancel. OK becomes active as soon as any index is selected, including index
     * 0, so choosing "no kind" yields a Wybor holding null rather than an empty result.
     */
    private Optional<Wybor> wybierzRodzaj() {
        // Pierwsza opcja (null) oznacza brak wskazanego rodzaju.
        List<RodzajObowiazkuPodatkowego> opcje = new ArrayList<>();
        opcje.add(null);
        opcje.addAll(List.of(RodzajObowiazkuPodatkowego.values()));

        ComboBox<RodzajObowiazkuPodatkowego> combo = new ComboBox<>();
        combo.getItems().setAll(opcje);
        // The combo is not editable, so only toString is used, turning each kind, or null, into
        // its label.
        combo.setConverter(new StringConverter<>() {
            @Override
            public String toString(RodzajObowiazkuPodatkowego rodzaj) {
                return TaxObligationLabels.opis(resourceBundle, rodzaj);
            }

            @Override
            public RodzajObowiazkuPodatkowego fromString(String value) {
                return null;
            }
        });
        combo.setMaxWidth(Double.MAX_VALUE);

        Dialog<Wybor> dialog = new Dialog<>();
        IkonyOkna.ustawNaDialogu(dialog);
        dialog.initOwner(getCurrentStage());
        dialog.setTitle("Rodzaj obowiązku podatkowego");
        dialog.setHeaderText("Wybierz charakter świadczenia dla zaznaczonych faktur");
        dialog.getDialogPane().setContent(new VBox(8, new javafx.scene.control.Label("Rodzaj obowiązku:"), combo));
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ANULUJ);
        javafx.scene.Node ok = dialog.getDialogPane().lookupButton(ButtonType.OK);
        ok.setDisable(true);
        combo.getSelectionModel().selectedIndexProperty()
                .addListener((obs, stary, nowy) -> ok.setDisable(nowy.intValue() < 0));
        // Any button other than OK maps to null, which showAndWait reports as an empty Optional.
        dialog.setResultConverter(przycisk -> przycisk == ButtonType.OK ? new Wybor(combo.getValue()) : null);

        return dialog.showAndWait();
    }

    /**
     * Result meaning: empty is cancel, false is save without clearing dates, true is clear dates
     * while saving. The button set depends on whether any selected row has an explicit date and on
     * whether the kind is ODBIORY_CZESCIOWE.
     */
    private Optional<Boolean> potwierdz(List<Rozbieznosc> zaznaczone, List<Rozbieznosc> zJawnaData,
                                        RodzajObowiazkuPodatkowego rodzaj) {
        Alert alert = Dialogi.potwierdzenie("Rodzaj obowiązku podatkowego",
                "Ustawić rodzaj obowiązku podatkowego?",
                trescPotwierdzenia(resourceBundle, zaznaczone, zJawnaData, rodzaj));
        alert.initOwner(getCurrentStage());
        if (zJawnaData.isEmpty()) {
            alert.getButtonTypes().setAll(ButtonType.OK, ANULUJ);
            return alert.showAndWait()
                    .filter(przycisk -> przycisk == ButtonType.OK)
                    .map(przycisk -> false);
        }
        // Custom button types are compared by identity in the filters below, so each filter must
        // use these exact instances.
        ButtonType pomin = new ButtonType("Pomiń te faktury");
        if (rodzaj == RodzajObowiazkuPodatkowego.ODBIORY_CZESCIOWE) {
            // dla odbiorów częściowych kasowanie daty jest niedostępne
            alert.getButtonTypes().setAll(pomin, ANULUJ);
            return alert.showAndWait()
                    .filter(przycisk -> przycisk == pomin)
                    .map(przycisk -> false);
        }
        // Reached only when some rows carry a date and the kind is not ODBIORY_CZESCIOWE; this is
        // the only place that can return true.
        ButtonType wyczysc = new ButtonType("Ustaw i wyczyść daty");
        alert.getButtonTypes().setAll(wyczysc, pomin, ANULUJ);
        return alert.showAndWait()
                .filter(przycisk -> przycisk == wyczysc || przycisk == pomin)
                .map(przycisk -> przycisk == wyczysc);
    }

    private void zapiszWTle(List<Rozbieznosc> doZapisu, RodzajObowiazkuPodatkowego rodzaj, boolean wyczyscDaty) {
        // Ids of zero or less are dropped, so the list can be empty even when rows were selected,
        // for example when every row had a date and "skip" was chosen.
        List<Long> ids = idFaktur(doZapisu);
        if (ids.isEmpty()) {
            getApplication().showNotification("Nie ma czego zapisać — wszystkie zaznaczone faktury " +
                    "zostały pominięte.", "Rodzaj obowiązku podatkowego", "info");
            return;
        }
        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() {
                // The returned count is what the success notice reports, and it may differ from
                // the number of ids sent.
                return fakturaService.updateRodzajObowiazkuPodatkowego(ids, rodzaj, wyczyscDaty);
            }
        };
        executeBackgroundTask(task, null, tableView,
                zapisane -> {
                    getApplication().showNotification("Zapisano rodzaj obowiązku podatkowego. Liczba faktur: %d."
                            .formatted(zapisane), "Rodzaj obowiązku podatkowego", "info");
                    tableView.getSelectionModel().clearSelection();
                    loadData();
                },
                exc -> {
                    log.error("Nie udało się zapisać rodzaju obowiązku podatkowego", exc);
                    getApplication().showAlert("Rodzaj obowiązku podatkowego",
                            "Nie udało się zapisać zmiany — szczegóły w logu.", Alert.AlertType.ERROR);
                });
    }

    List<Long> idFaktur(List<Rozbieznosc> zaznaczone) {
        // Keeps only positive ids in selection order: ids 3, 0 and 8 give [3, 8].
        return zaznaczone.stream().map(r -> r.faktura().getId()).filter(id -> id > 0).toList();
    }

    /**
     * The headline count is the whole selection, including rows that may later be skipped. The
     * ODBIORY_CZESCIOWE note and the dated-rows note are appended independently, and the last
     * sentence of the dated note matches the buttons potwierdz offers for that kind.
     */
    static String trescPotwierdzenia(ResourceBundle bundle, List<Rozbieznosc> zaznaczone,
                                     List<Rozbieznosc> zJawnaData, RodzajObowiazkuPodatkowego rodzaj) {
        StringBuilder tresc = new StringBuilder();
        tresc.append("Zaznaczonych faktur: %d. Rodzaj obowiązku: %s.\n\n"
                .formatted(zaznaczone.size(), TaxObligationLabels.opis(bundle, rodzaj)));
        tresc.append("Zmiana dotyczy wyłącznie tego, do którego okresu JPK faktura należy. " +
                "Nie zmienia dokumentu, nie tworzy faktury korygującej i nie generuje żadnego pliku " +
                "JPK — korektę ewidencji uruchamiasz osobno w oknie eksportu.");
        if (rodzaj == RodzajObowiazkuPodatkowego.ODBIORY_CZESCIOWE) {
            tresc.append("\n\nUwaga: przy odbiorach częściowych (art. 19a ust. 2) program nie zna protokołów, " +
                    "więc wiersz zostanie na liście do czasu wpisania daty obowiązku w formularzu faktury.");
        }
        if (!zJawnaData.isEmpty()) {
            tresc.append("\n\nUwaga: %d z nich ma ręcznie wpisaną datę obowiązku podatkowego, która ma"
                    .formatted(zJawnaData.size()));
            tresc.append(" pierwszeństwo przed regułą — dla nich sam rodzaj obowiązku okresu nie zmieni.");
            tresc.append(" Po skasowaniu daty okres policzy reguła wybranego rodzaju, więc może wyjść inny miesiąc niż widoczny teraz w kolumnie „Prawidłowy okres”.");
            if (rodzaj == RodzajObowiazkuPodatkowego.ODBIORY_CZESCIOWE) {
                tresc.append(" Dla odbiorów częściowych kasowanie tej daty jest niedostępne: to jedyna dana, która rozstrzyga ich okres.");
            } else {
                tresc.append(" Wybierz, czy skasować te daty razem z zapisem, czy pominąć te faktury.");
            }
        }
        return tresc.toString();
    }

    @FXML
    public void copyToClipboard(ActionEvent actionEvent) {
        // Nothing is copied and no alert appears when the table is empty.
        if (data.isEmpty()) {
            return;
        }
        // Each row becomes seven tab-separated fields in the same order as the header below; rows
        // are joined by newlines, and the header is prepended once.
        String tekst = data.stream()
                .map(r -> String.join("\t",
                        safe(r.faktura().getNumerFaktury()),
                        String.valueOf(r.faktura().getDataWystawienia()),
                        String.valueOf(r.okresWystawienia()),
                        String.valueOf(r.okresEwidencji()),
                        safe(r.podstawa()),
                        TaxObligationLabels.opis(resourceBundle, r.faktura().getRodzajObowiazkuPodatkowego()),
                        opisPodpowiedzi(resourceBundle, podpowiedzi.get(r.faktura().getId()))))
                .collect(Collectors.joining("\n"));
        ClipboardContent content = new ClipboardContent();
        content.putString("Numer\tData wystawienia\tOkres wystawienia\tOkres ewidencji\tPodstawa\t" +
                "Rodzaj obowiązku\tPodpowiedź\n" + tekst);
        Clipboard.getSystemClipboard().setContent(content);
        getApplication().showAlert("Okresy ewidencji JPK",
                "Skopiowano " + data.size() + " wierszy do schowka.", Alert.AlertType.INFORMATION);
    }

    /**
     * Values are computed from the row each time a cell is refreshed, so the Podpowiedź column
     * follows changes to the podpowiedzi map only after a table refresh. Columns are added in a
     * different order than they are built, with Podpowiedź last, and the flex-last-column policy
     * gives that column any spare width.
     */
    private void buildColumns() {
        TableColumn<Rozbieznosc, String> numer = new TableColumn<>("Numer faktury");
        numer.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().faktura().getNumerFaktury())));
        numer.setMinWidth(180);

        TableColumn<Rozbieznosc, String> kontrahent = new TableColumn<>("Nabywca");
        kontrahent.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().faktura().getNabywcaNazwa())));
        kontrahent.setMinWidth(200);

        TableColumn<Rozbieznosc, String> wystawienie = new TableColumn<>("Data wystawienia");
        wystawienie.setCellValueFactory(
                c -> new SimpleStringProperty(String.valueOf(c.getValue().faktura().getDataWystawienia())));

        TableColumn<Rozbieznosc, String> okresWystawienia = new TableColumn<>("Prawdopodobny okres wykazania");
        okresWystawienia.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().okresWystawienia())));

        TableColumn<Rozbieznosc, String> okresEwidencji = new TableColumn<>("Prawidłowy okres");
        okresEwidencji.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().okresEwidencji())));

        TableColumn<Rozbieznosc, String> podstawa = new TableColumn<>("Podstawa okresu");
        podstawa.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().podstawa())));
        podstawa.setMinWidth(200);

        TableColumn<Rozbieznosc, String> rodzajObowiazku = new TableColumn<>("Rodzaj obowiązku");
        rodzajObowiazku.setCellValueFactory(c -> new SimpleStringProperty(
                TaxObligationLabels.opis(resourceBundle, c.getValue().faktura().getRodzajObowiazkuPodatkowego())));
        rodzajObowiazku.setMinWidth(170);

        TableColumn<Rozbieznosc, String> podpowiedz = new TableColumn<>("Podpowiedź");
        podpowiedz.setCellValueFactory(c -> new SimpleStringProperty(
                opisPodpowiedzi(resourceBundle, podpowiedzi.get(c.getValue().faktura().getId()))));
        // The custom cell adds a wrapping tooltip, since justifications are often longer than the
        // column.
        podpowiedz.setCellFactory(kolumna -> new KomorkaZPodpowiedzia());
        podpowiedz.setMinWidth(240);

        TableColumn<Rozbieznosc, String> ostrzezenie = new TableColumn<>("Uwagi");
        ostrzezenie.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().ostrzezenie())));
        ostrzezenie.setMinWidth(220);

        tableView.getColumns().setAll(numer, kontrahent, wystawienie, okresWystawienia, okresEwidencji,
                podstawa, rodzajObowiazku, ostrzezenie, podpowiedz);
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    }

    /**
     * Returns an empty string when there is no suggestion, which the custom cell shows as blank
     * with no tooltip. Otherwise it gives the target period, the kind label and the justification.
     */
    static String opisPodpowiedzi(ResourceBundle bundle, Podpowiedz podpowiedz) {
        if (podpowiedz == null) {
            return "";
        }
        return "→ okres %s: %s. %s".formatted(podpowiedz.okresPoPrzyjeciu(),
                TaxObligationLabels.opis(bundle, podpowiedz.rodzaj()), podpowiedz.uzasadnienie());
    }

    private void loadData() {
        // A missing application, context or NIP, or a blank NIP, clears the table and starts no
        // check.
        Kontekst kontekst = getApplication() == null ? null : getApplication().getKontekst();
        String nip = kontekst == null ? null : kontekst.getNip();
        if (nip == null || nip.isBlank()) {
            data.clear();
            summaryLabel.setText("Wybierz kontekst (NIP), żeby sprawdzić okresy ewidencji.");
            return;
        }
        summaryLabel.setText("Sprawdzanie…");
        // numer przebiegu pozwala pominąć wynik wcześniejszego, nieaktualnego sprawdzania
        long przebieg = ++przebiegSprawdzania;
        // Old suggestions are removed and the table redrawn right away, so rows still shown from
        // the previous check no longer display suggestions that may be out of date.
        podpowiedzi.clear();
        tableView.refresh();
        Task<Wynik> task = new Task<>() {
            @Override
            protected Wynik call() {
                // Both the database read and the analysis run inside call, off the FX thread. The
                // success and failure handlers run on the FX thread, where data and the map may be
                // changed safely.
                return sprawdz(fakturaService.findAllByNip(nip), nip);
            }
        };
        task.setOnSucceeded(e -> {
            if (przebieg != przebiegSprawdzania) {
                return;
            }
            Wynik wynik = task.getValue();
            // Cleared again because a reload or save may have refilled or changed the map since
            // this run started.
            podpowiedzi.clear();
            podpowiedzi.putAll(wynik.podpowiedzi());
            data.setAll(wynik.rozbieznosci());
            summaryLabel.setText(podsumowanie(wynik.rozbieznosci(), wynik.podpowiedzi().size()));
        });
        task.setOnFailed(e -> {
            // A failure is logged even for an outdated run, but only the current run may empty the
            // view.
            log.error("Nie udało się sprawdzić okresów ewidencji JPK", task.getException());
            if (przebieg != przebiegSprawdzania) {
                return;
            }
            podpowiedzi.clear();
            data.clear();
            summaryLabel.setText("Nie udało się sprawdzić okresów — szczegóły w logu.");
        });
        Thread thread = new Thread(task, "jpk-okresy-scan");
        // A daemon thread does not keep the application running if a check is still in progress at
        // exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Wykrywa rozbieżności okresów i wylicza podpowiedzi rodzaju obowiązku,
     * biorąc do podpowiedzi wyłącznie faktury sprzedaży kontekstu.
     */
    static Wynik sprawdz(List<FakturaDb> faktury, String kontekstNip) {
        // The detector receives every invoice; only non-null sales invoices of the context feed
        // the suggestion engine. Rows whose invoice id is zero or less get no suggestion.
        List<Rozbieznosc> rozbieznosci = JpkPeriodMismatchDetector.wykryj(faktury, kontekstNip);
        List<FakturaDb> sprzedaz = faktury == null ? List.<FakturaDb>of() : faktury.stream()
                .filter(f -> f != null && InvoiceDirectionClassifier.isSales(kontekstNip, f))
                .toList();
        PodpowiedzRodzajuObowiazku podpowiadacz = new PodpowiedzRodzajuObowiazku(sprzedaz);
        Map<Long, Podpowiedz> podpowiedzi = new HashMap<>();
        for (Rozbieznosc r : rozbieznosci) {
            long id = r.faktura().getId();
            if (id > 0) {
                podpowiadacz.dla(r.faktura()).ifPresent(p -> podpowiedzi.put(id, p));
            }
        }
        return new Wynik(rozbieznosci, podpowiedzi);
    }

    /**
     * Same summary without the suggestion count, since a count of zero adds no suffix.
     */
    String podsumowanie(List<Rozbieznosc> rozbieznosci) {
        return podsumowanie(rozbieznosci, 0);
    }

    String podsumowanie(List<Rozbieznosc> rozbieznosci, int zPodpowiedzia) {
        if (rozbieznosci.isEmpty()) {
            return "Nie znaleziono faktur wymagających weryfikacji okresu ewidencji.";
        }
        // Collects both periods of every row, removes duplicates and sorts them chronologically:
        // rows with periods (A, B) and (B, C) give "A, B, C".
        String okresy = rozbieznosci.stream()
                .flatMap(r -> List.of(r.okresWystawienia(), r.okresEwidencji()).stream())
                .distinct()
                .sorted()
                .map(java.time.YearMonth::toString)
                .collect(Collectors.joining(", "));
        String podpowiedziTekst = zPodpowiedzia > 0
                ? " Z podpowiedzią rodzaju obowiązku: %d.".formatted(zPodpowiedzia) : "";
        return "Do weryfikacji: %d faktur. Okresy wymagające sprawdzenia: %s.%s"
                .formatted(rozbieznosci.size(), okresy, podpowiedziTekst);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Carries both results of one check from the background thread to the FX thread as a single
     * value.
     */
    record Wynik(List<Rozbieznosc> rozbieznosci, Map<Long, Podpowiedz> podpowiedzi) {
    }

    /**
     * Wrapping the choice keeps a null kind, which is a valid selection, separate from cancel,
     * which is an empty Optional.
     */
    private record Wybor(RodzajObowiazkuPodatkowego rodzaj) {
    }

    private static final class KomorkaZPodpowiedzia extends TableCell<Rozbieznosc, String> {
        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Null, an empty string or an empty cell all count as no suggestion.
            boolean brak = empty || item == null || item.isEmpty();
            setText(brak ? null : item);
            if (brak) {
                // The tooltip is removed because cells are reused while scrolling and would
                // otherwise keep an earlier row's tooltip.
                setTooltip(null);
            } else {
                Tooltip dymek = new Tooltip(item);
                dymek.setWrapText(true);
                dymek.setMaxWidth(520);
                setTooltip(dymek);
            }
        }
    }
}
