/*
 * Lists the stored contexts (Kontekst) in a searchable, sortable JavaFX table, makes the chosen
 * one active, and runs deletion, export to a .zip file and import from one. Rows come from
 * kontekstService on a background future into masterData, which is wrapped by filteredData and
 * then sortedData, the list the table actually shows. Each slow step runs as a javafx Task on its
 * own daemon thread via uruchom, and its setOnSucceeded/setOnFailed handlers run on the FX thread
 * to show dialogs, alerts or the next step. Deletion and import each run in two tasks, data
 * gathering or file checking first and the real work second, with a confirmation dialog in
 * between.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.kontekst;

import com.dlsc.gemsfx.SearchTextField;
import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractListController;
import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.controls.OknoPostepu;
import eu.ixrifen.eu.ewkadesktop.helpers.KontekstSearchFilter;
import eu.ixrifen.eu.ewkadesktop.helpers.LicenseContextGuard;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.dto.DaneUsuwaniaKontekstu;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaWToku;
import eu.ixrifen.eu.ewkadesktop.model.dto.PodgladImportuKontekstu;
import eu.ixrifen.eu.ewkadesktop.model.dto.PodsumowanieImportuKontekstu;
import eu.ixrifen.eu.ewkadesktop.model.dto.PodsumowanieUsuwania;
import eu.ixrifen.eu.ewkadesktop.model.dto.WynikEksportuKontekstu;
import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFileDto;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.DzierzawyKontekstow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ImportKontekstuException;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstEksportService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstImportService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PostepPracy;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UsuwanieKontekstuService;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KontekstListController extends AbstractListController<Kontekst> {

    /**
     * Title for every deletion alert; AKTYWNY is shown both when odmowAktywnego refuses and when
     * the deletion service itself throws AktywnyKontekstException.
     */
    static final String TYTUL_USUWANIA = "Usuń kontekst";
    static final String AKTYWNY = "Najpierw przełącz się na inny kontekst.";

    static final String TYTUL_EKSPORTU = "Eksportuj kontekst";
    static final String TYTUL_IMPORTU = "Importuj kontekst";
    static final String ZAZNACZ = "Zaznacz na liście kontekst do eksportu.";
    /**
     * The confirmation methods test the pressed button with equals against these same instances,
     * so the dialogs must be built with them.
     */
    static final ButtonType EKSPORTUJ = new ButtonType("Eksportuj…", ButtonBar.ButtonData.OK_DONE);
    static final ButtonType IMPORTUJ = new ButtonType("Importuj", ButtonBar.ButtonData.OK_DONE);
    /**
     * Always shown in the export confirmation; tekstOstrzezenia appends the in-progress invoice
     * list below it when there is one.
     */
    static final String OSTRZEZENIE_EKSPORTU = "Kontekst zostaje na tym komputerze. Program niczego między komputerami nie synchronizuje: "
            + "wystawianie faktur na obu komputerach rozjedzie numerację i może wysłać tę samą fakturę do KSeF dwa razy. Po imporcie "
            + "na drugim komputerze pracuj w tym kontekście tylko tam.";
    static final String W_TOKU_EKSPORTU = "Faktury w toku — wyślij je do KSeF przed eksportem albo na drugim komputerze, nie na obu:";
    /**
     * Cap on invoice lines in the export warning: with 13 invoices in progress, 10 are listed and
     * one line reads "i jeszcze 3".
     */
    static final int POKAZYWANYCH_W_TOKU = 10;

    private final KontekstService kontekstService;
    private final UsuwanieKontekstuService usuwanie;
    private final KontekstEksportService eksport;
    private final KontekstImportService importu;

    @FXML
    SearchTextField searchField;

    /**
     * masterData is the only list written to; the filter and sort views follow it, and the filter
     * starts by accepting every row.
     */
    private final ObservableList<Kontekst> masterData = FXCollections.observableArrayList();
    private final FilteredList<Kontekst> filteredData = new FilteredList<>(masterData, k -> true);
    private final SortedList<Kontekst> sortedData = new SortedList<>(filteredData);

    @Inject
    public KontekstListController(KontekstService kontekstService,
            UsuwanieKontekstuService usuwanie,
            KontekstEksportService eksport,
            KontekstImportService importu) {
        this.kontekstService = kontekstService;
        this.usuwanie = usuwanie;
        this.eksport = eksport;
        this.importu = importu;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The table's header-click comparator is bound to the SortedList so clicking a column
        // reorders sortedData instead of the table trying to sort its items in place.
        tableView.setItems(sortedData);
        sortedData.comparatorProperty().bind(tableView.comparatorProperty());
        // Each text change replaces the whole predicate, so the filter always matches the current
        // search text.
        searchField.textProperty()
                .addListener((obs, oldValue, newValue) -> filteredData.setPredicate(KontekstSearchFilter.predicate(newValue)));
        // Called last, after the table items, sort binding and search listener are set up.
        super.initialize(location, resources);
    }

    @Override
    public void loadData() {
        // fetchData completes off the FX thread, so masterData is replaced inside
        // Platform.runLater; on failure the error is only logged and the table keeps its previous
        // rows.
        fetchData()
                .thenAccept(items -> Platform.runLater(() -> {
                    log.debug("Załadowano {} kontekst(ów/y)", items.size());
                    masterData.setAll(items);
                }))
                .exceptionally(e -> {
                    log.error("Nie można załadować: " + getEntityName(), e);
                    return null;
                });
    }

    @FXML
    public void selectKontekst(ActionEvent actionEvent) {
        // With no selection or with context switching blocked, the click does nothing.
        Kontekst obj = tableView.getSelectionModel().getSelectedItem();
        if (obj == null || getApplication().zmianaKontekstuZablokowana()) {
            return;
        }
        // Without a loaded license file the selection is ignored with no message.
        LicenseFileDto licenseFile = getApplication().getLicenseFileDto();
        if (licenseFile == null) {
            return;
        }
        // The license must allow this NIP before the context becomes active; on success the window
        // closes.
        if (!LicenseContextGuard.isContextAllowed(licenseFile, obj.getNip())) {
            getApplication().showErrorAlert("Brak uprawnień", "Twoja licencja nie obsługuje tego NIP");
            return;
        }
        getApplication().setKontekst(obj);
        getCurrentStage().close();
    }

    @Override
    protected void createColumns() {
        // Clearing first keeps repeated calls from adding the same columns again.
        tableView.getColumns().clear(); // Wyczyść istniejące kolumny

        // Definicja kolumn
        TableColumn<Kontekst, String> colNip = new TableColumn<>("NIP");
        colNip.setCellValueFactory(data -> data.getValue().nipProperty());
        colNip.setMinWidth(120);

        TableColumn<Kontekst, String> colNazwa = new TableColumn<>("Nazwa");
        colNazwa.setCellValueFactory(data -> data.getValue().nazwaProperty());
        // Name sorting ignores case, so "abc" and "ABC" sort together.
        colNazwa.setComparator(String.CASE_INSENSITIVE_ORDER);
        colNazwa.setSortType(TableColumn.SortType.ASCENDING);
        colNazwa.setMinWidth(200);

        TableColumn<Kontekst, String> colEmail = new TableColumn<>("Email");
        colEmail.setCellValueFactory(data -> data.getValue().emailProperty());

        TableColumn<Kontekst, String> colTelefon = new TableColumn<>("Telefon");
        colTelefon.setCellValueFactory(data -> data.getValue().telefonProperty());

        // Kolumna scalająca adres (dla czytelności)
        TableColumn<Kontekst, String> colAdres = new TableColumn<>("Adres Siedziby");
        // Joins country code, first line and optional second line: "PL", "ul. Długa 1" and a null
        // second line give "PL, ul. Długa 1 ", which trim turns into "PL, ul. Długa 1".
        colAdres.setCellValueFactory(data -> {
            Kontekst k = data.getValue();
            String pelnyAdres = String.format("%s, %s %s",
                    k.getAdresKodKraju(),
                    k.getAdresL1(),
                    (k.getAdresL2() != null ? k.getAdresL2() : "")
            );
            return new SimpleStringProperty(pelnyAdres.trim());
        });
        colAdres.setMinWidth(250);

        // Kolumna Statusu
        TableColumn<Kontekst, Integer> colStatus = new TableColumn<>("Status");
        colStatus.setCellValueFactory(data -> data.getValue().statusInfoPodatnikaProperty());


        // Dodanie kolumn
        tableView.getColumns().addAll(List.of(colNip, colNazwa, colEmail, colTelefon, colAdres, colStatus));

        // Sorts by name ascending by default; the order reaches sortedData through the comparator
        // binding made in initialize.
        tableView.getSortOrder().add(colNazwa);
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    }

    @Override
    protected CompletableFuture<List<Kontekst>> fetchData() {
        // supplyAsync with no executor runs the query on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(kontekstService::getAllKonteksty);
    }

    @Override
    @FXML
    public void deleteSelectedItem(ActionEvent actionEvent) {
        // Does nothing when no row is selected.
        Kontekst kontekst = tableView.getSelectionModel().getSelectedItem();
        if (kontekst != null) {
            deleteItem(kontekst);
        }
    }

    @Override
    protected void deleteItem(Kontekst kontekst) {
        // Aktywnego kontekstu nie usuwamy — nie ma po co zbierać danych.
        if (odmowAktywnego(kontekst)) {
            return;
        }

        // Reads what deletion would remove off the FX thread; the same DaneUsuwaniaKontekstu
        // object is shown in the dialog and passed to usunWTle.
        Task<DaneUsuwaniaKontekstu> zbieranie = new Task<>() {
            @Override
            protected DaneUsuwaniaKontekstu call() {
                return usuwanie.dane(kontekst);
            }
        };
        zbieranie.setOnSucceeded(e -> {
            DaneUsuwaniaKontekstu dane = zbieranie.getValue();
            // Między odczytem a potwierdzeniem użytkownik mógł przełączyć kontekst na ten właśnie.
            if (odmowAktywnego(kontekst)) {
                return;
            }
            if (!potwierdz(kontekst, dane)) {
                return;
            }
            // I między potwierdzeniem a usunięciem też.
            if (odmowAktywnego(kontekst)) {
                return;
            }
            usunWTle(kontekst, dane);
        });
        // The alert shows only the top-level exception's message, not its cause chain.
        zbieranie.setOnFailed(e -> {
            log.error("Nie udało się odczytać danych kontekstu", zbieranie.getException());
            getApplication().showErrorAlert(TYTUL_USUWANIA, "Nie udało się odczytać danych kontekstu %s: %s"
                    .formatted(kontekst.getNip(), zbieranie.getException().getMessage()));
        });
        // Nothing is deleted yet; this task only gathers data for the dialog.
        uruchom(zbieranie, "usuwanie-kontekstu-dane");
    }

    /**
     * Pokazuje dialog ze skutkami usunięcia; {@code true}, gdy użytkownik wybrał usunięcie.
     */
    boolean potwierdz(Kontekst kontekst, DaneUsuwaniaKontekstu dane) {
        // The dialog gets an owner only when the controller has a stage; closing it or choosing
        // any button other than USUN returns false.
        UsuniecieKontekstuDialog okno = new UsuniecieKontekstuDialog(kontekst, dane);
        if (getCurrentStage() != null) {
            okno.initOwner(getCurrentStage());
        }
        return okno.showAndWait().filter(UsuniecieKontekstuDialog.USUN::equals).isPresent();
    }

    /**
     * Usuwa to, co użytkownik zobaczył w dialogu.
     */
    void usunWTle(Kontekst kontekst, DaneUsuwaniaKontekstu potwierdzone) {
        // The callback maps service progress onto the task: 3 of 12 steps sets progress to 0.25,
        // while a total of zero or less sets -1, which the progress window shows as indeterminate.
        Task<PodsumowanieUsuwania> zadanie = new Task<>() {
            @Override
            protected PodsumowanieUsuwania call() throws Exception {
                return usuwanie.usun(kontekst, potwierdzone, (komunikat, wykonane, wszystkie) -> {
                    updateMessage(komunikat);
                    if (wszystkie > 0L) {
                        updateProgress(wykonane, wszystkie);
                    } else {
                        // Etap bez znanej liczby kroków — postęp nieokreślony.
                        updateProgress(-1L, 1L);
                    }
                });
            }
        };

        // After success the summary text is shown and the list reloads without the removed
        // context.
        zadanie.setOnSucceeded(e -> {
            getApplication().showAlert(TYTUL_USUWANIA, zadanie.getValue().tekst(), Alert.AlertType.INFORMATION);
            loadData();
        });
        zadanie.setOnFailed(e -> {
            Throwable blad = zadanie.getException();
            // The service refused because the context became active; only the info alert is shown,
            // and the list is not reloaded.
            if (blad instanceof UsuwanieKontekstuService.AktywnyKontekstException) {
                getApplication().showAlert(TYTUL_USUWANIA, AKTYWNY, Alert.AlertType.INFORMATION);
                return;
            }
            log.error("Nie udało się usunąć kontekstu", blad);
            getApplication().showErrorAlert(TYTUL_USUWANIA, komunikatBledu(kontekst, blad));
            // Other failures also reload the list so it matches the database.
            loadData();
        });

        // The progress window is attached to the task before the thread starts.
        OknoPostepu.pokaz(getCurrentStage(), TYTUL_USUWANIA, zadanie);
        uruchom(zadanie, "usuwanie-kontekstu");
    }

    /**
     * Komunikat dla użytkownika po nieudanym usunięciu kontekstu.
     */
    static String komunikatBledu(Kontekst kontekst, Throwable blad) {
        // A failed backup copy shows its own message plus the deepest cause of its cause; the two
        // lease exceptions are shown as they are; anything else gets a generic text saying the
        // data is unchanged, with the NIP and the deepest cause.
        if (blad instanceof UsuwanieKontekstuService.KopiaNieudanaException kopia) {
            return kopia.getMessage() + przyczyna(kopia.getCause());
        }
        if (blad instanceof DzierzawyKontekstow.TrwajaOperacjeException
                || blad instanceof DzierzawyKontekstow.KontekstUsuwanyException) {
            return blad.getMessage();
        }
        return "Nie udało się usunąć kontekstu %s. Dane kontekstu są bez zmian.%s"
                .formatted(kontekst.getNip(), przyczyna(blad));
    }

    /**
     * Walks the cause chain to the last exception: A caused by B caused by C with message "brak
     * miejsca" gives "\n\nPrzyczyna: brak miejsca"; a null argument or a null final message gives
     * an empty string.
     */
    private static String przyczyna(Throwable blad) {
        Throwable najglebsza = blad;
        while (najglebsza != null && najglebsza.getCause() != null) {
            najglebsza = najglebsza.getCause();
        }
        return najglebsza == null || najglebsza.getMessage() == null
                ? ""
                : "\n\nPrzyczyna: " + najglebsza.getMessage();
    }

    /**
     * Shows the refusal alert itself; true tells the caller to stop.
     */
    private boolean odmowAktywnego(Kontekst kontekst) {
        if (!aktywny(kontekst)) {
            return false;
        }
        getApplication().showAlert(TYTUL_USUWANIA, AKTYWNY, Alert.AlertType.INFORMATION);
        return true;
    }

    // ---- Eksport --------------------------------------------------------------------

    /**
     * Faktury w toku niczego nie blokują — ostrzegają.
     */
    @FXML
    public void eksportujKontekst(ActionEvent actionEvent) {
        // Export needs a selected row; otherwise the user is only told to select one.
        Kontekst kontekst = tableView.getSelectionModel().getSelectedItem();
        if (kontekst == null) {
            getApplication().showAlert(TYTUL_EKSPORTU, ZAZNACZ, Alert.AlertType.INFORMATION);
            return;
        }

        Task<List<FakturaWToku>> zbieranie = new Task<>() {
            @Override
            protected List<FakturaWToku> call() {
                // An obstacle reported by the service is thrown as EksportZatrzymanyException, so
                // the task fails and the reason reaches setOnFailed unchanged.
                eksport.przeszkoda(kontekst.getNip()).ifPresent(powod -> {
                    throw new KontekstEksportService.EksportZatrzymanyException(powod);
                });
                // Returns the context's invoices in progress, possibly none; they only add a
                // warning and never block export.
                return eksport.fakturyWToku(kontekst.getNip());
            }
        };

        // Confirmation comes first, then the save dialog with a default name from the service;
        // cancelling either one ends the export without a message.
        zbieranie.setOnSucceeded(e -> {
            if (!potwierdzEksport(kontekst, zbieranie.getValue())) {
                return;
            }
            wybierzPlikEksportu(eksport.domyslnaNazwaPliku(kontekst.getNip()))
                    .ifPresent(plik -> eksportujWTle(kontekst, plik.toPath()));
        });
        zbieranie.setOnFailed(e -> {
            // The reason for a stopped export is shown as is; other failures are logged and shown
            // with the NIP and the deepest cause.
            if (zbieranie.getException() instanceof KontekstEksportService.EksportZatrzymanyException) {
                // Komunikat już kompletny.
                getApplication().showErrorAlert(TYTUL_EKSPORTU, zbieranie.getException().getMessage());
                return;
            }
            log.error("Nie udało się odczytać faktur w toku", zbieranie.getException());
            getApplication().showErrorAlert(TYTUL_EKSPORTU, "Nie udało się odczytać danych kontekstu %s.%s"
                    .formatted(kontekst.getNip(), przyczyna(zbieranie.getException())));
        });
        uruchom(zbieranie, "eksport-kontekstu-dane");
    }

    boolean potwierdzEksport(Kontekst kontekst, List<FakturaWToku> wToku) {
        Alert okno = oknoOstrzezeniaEksportu(kontekst, wToku);
        if (getCurrentStage() != null) {
            okno.initOwner(getCurrentStage());
        }
        // True only when EKSPORTUJ was pressed; closing the dialog counts as a refusal.
        return okno.showAndWait().filter(EKSPORTUJ::equals).isPresent();
    }

    /**
     * Builds the warning dialog without touching controller state and makes EKSPORTUJ the default
     * button.
     */
    static Alert oknoOstrzezeniaEksportu(Kontekst kontekst, List<FakturaWToku> wToku) {
        Alert okno = Dialogi.alert(Alert.AlertType.WARNING, TYTUL_EKSPORTU,
                "Eksportować kontekst „%s” (%s) do pliku?".formatted(kontekst.getNazwa(), kontekst.getNip()),
                tekstOstrzezenia(wToku), EKSPORTUJ, Dialogi.ANULUJ);
        Dialogi.domyslny(okno, EKSPORTUJ);
        return okno;
    }

    /**
     * Najwyżej dziesięć wierszy faktur w toku, reszta jako liczba.
     */
    static String tekstOstrzezenia(List<FakturaWToku> wToku) {
        // With no invoices in progress, only the general warning is shown.
        if (wToku.isEmpty()) {
            return OSTRZEZENIE_EKSPORTU;
        }
        StringBuilder tekst = new StringBuilder(OSTRZEZENIE_EKSPORTU).append("\n\n").append(W_TOKU_EKSPORTU);
        // Dates show as day.month.year with leading zeros; an invoice without an issue date shows
        // a dash.
        DateTimeFormatter data = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        wToku.stream().limit(POKAZYWANYCH_W_TOKU).forEach(f -> tekst.append("\n• ")
                .append(f.numer()).append(", ")
                .append(f.dataWystawienia() == null ? "—" : data.format(f.dataWystawienia()))
                .append(", ").append(f.status()));
        if (wToku.size() > POKAZYWANYCH_W_TOKU) {
            tekst.append("\n• i jeszcze ").append(wToku.size() - POKAZYWANYCH_W_TOKU);
        }
        return tekst.toString();
    }

    /**
     * Empty when the user cancels the save dialog.
     */
    Optional<File> wybierzPlikEksportu(String nazwa) {
        FileChooser okno = oknoPliku();
        okno.setTitle(TYTUL_EKSPORTU);
        okno.setInitialFileName(nazwa);
        return Optional.ofNullable(okno.showSaveDialog(getCurrentStage()));
    }

    void eksportujWTle(Kontekst kontekst, Path plik) {
        // ZadanieZPostepem supplies the postep callback the service uses to report progress.
        Task<WynikEksportuKontekstu> zadanie = new ZadanieZPostepem<>() {
            @Override
            protected WynikEksportuKontekstu call() throws Exception {
                return eksport.eksportuj(kontekst.getNip(), plik, postep);
            }
        };

        // Export leaves the table's data unchanged, so success only shows the service's summary
        // and does not reload.
        zadanie.setOnSucceeded(e -> getApplication().showAlert(TYTUL_EKSPORTU,
                zadanie.getValue().tekst(), Alert.AlertType.INFORMATION));
        zadanie.setOnFailed(e -> {
            if (zadanie.getException() instanceof KontekstEksportService.EksportZatrzymanyException) {
                getApplication().showErrorAlert(TYTUL_EKSPORTU, zadanie.getException().getMessage());
                return;
            }
            log.error("Nie udało się wyeksportować kontekstu", zadanie.getException());
            getApplication().showErrorAlert(TYTUL_EKSPORTU, "Nie udało się wyeksportować kontekstu %s. "
                    .formatted(kontekst.getNip()) + "Plik nie powstał." + przyczyna(zadanie.getException()));
        });

        OknoPostepu.pokaz(getCurrentStage(), TYTUL_EKSPORTU, zadanie);
        uruchom(zadanie, "eksport-kontekstu");
    }

    // ---- Import ---------------------------------------------------------------------

    /**
     * Najpierw sprawdzenie pliku, potem potwierdzenie, potem import.
     */
    @FXML
    public void importujKontekst(ActionEvent actionEvent) {
        // A cancelled file choice ends the import without a message.
        wybierzPlikImportu().ifPresent(plik -> przygotujImport(plik.toPath()));
    }

    Optional<File> wybierzPlikImportu() {
        FileChooser okno = oknoPliku();
        okno.setTitle(TYTUL_IMPORTU);
        return Optional.ofNullable(okno.showOpenDialog(getCurrentStage()));
    }

    void przygotujImport(Path plik) {
        // First pass only checks the file and builds a preview; data is changed only in
        // importujWTle.
        Task<PodgladImportuKontekstu> zadanie = new ZadanieZPostepem<>() {
            @Override
            protected PodgladImportuKontekstu call() throws Exception {
                return importu.przygotuj(plik, postep);
            }
        };

        // Every preview that is not imported, whether rejected by the check or declined by the
        // user, is passed to porzuc; only a confirmed one goes to importujWTle.
        zadanie.setOnSucceeded(e -> {
            PodgladImportuKontekstu podglad = zadanie.getValue();
            if (!podglad.moznaImportowac()) {
                importu.porzuc(podglad);
                getApplication().showAlert(TYTUL_IMPORTU, podglad.tekst(), podglad.przeszkoda(), Alert.AlertType.WARNING);
                return;
            }
            if (potwierdzImport(podglad)) {
                importujWTle(podglad);
            } else {
                importu.porzuc(podglad);
            }
        });
        // A rejected file is logged as a warning and the list is not reloaded, since nothing was
        // imported.
        zadanie.setOnFailed(e -> {
            log.warn("Plik eksportu kontekstu odrzucony", zadanie.getException());
            getApplication().showErrorAlert(TYTUL_IMPORTU, komunikatImportu(zadanie.getException()));
        });

        OknoPostepu.pokaz(getCurrentStage(), TYTUL_IMPORTU, zadanie);
        uruchom(zadanie, "import-kontekstu-sprawdzanie");
    }

    boolean potwierdzImport(PodgladImportuKontekstu podglad) {
        Alert okno = oknoPotwierdzeniaImportu(podglad);
        if (getCurrentStage() != null) {
            okno.initOwner(getCurrentStage());
        }
        // True only when IMPORTUJ was pressed.
        return okno.showAndWait().filter(IMPORTUJ::equals).isPresent();
    }

    /**
     * The body is the preview text plus a fixed note about the backup, other contexts and KSeF;
     * IMPORTUJ is the default button.
     */
    static Alert oknoPotwierdzeniaImportu(PodgladImportuKontekstu podglad) {
        Alert okno = Dialogi.alert(Alert.AlertType.CONFIRMATION, TYTUL_IMPORTU,
                "Zaimportować kontekst z pliku?",
                podglad.tekst() + "\n\nPrzed importem program zrobi kopię zapasową bazy. Import nie zmienia "
                        + "danych innych kontekstów i niczego nie wysyła do KSeF.",
                IMPORTUJ, Dialogi.ANULUJ);
        Dialogi.domyslny(okno, IMPORTUJ);
        return okno;
    }

    void importujWTle(PodgladImportuKontekstu podglad) {
        Task<PodsumowanieImportuKontekstu> zadanie = new ZadanieZPostepem<>() {
            @Override
            protected PodsumowanieImportuKontekstu call() throws Exception {
                return importu.importuj(podglad, postep);
            }
        };

        // The list reloads after both success and failure so the table matches the database.
        zadanie.setOnSucceeded(e -> {
            getApplication().showAlert(TYTUL_IMPORTU, zadanie.getValue().tekst(), Alert.AlertType.INFORMATION);
            loadData();
        });
        zadanie.setOnFailed(e -> {
            log.error("Nie udało się zaimportować kontekstu", zadanie.getException());
            getApplication().showErrorAlert(TYTUL_IMPORTU, komunikatImportu(zadanie.getException()));
            loadData();
        });

        OknoPostepu.pokaz(getCurrentStage(), TYTUL_IMPORTU, zadanie);
        uruchom(zadanie, "import-kontekstu");
    }

    static String komunikatImportu(Throwable blad) {
        // An ImportKontekstuException shows its own message plus the deepest cause of its cause;
        // anything else gets a generic text saying the data is unchanged, with the deepest cause.
        if (blad instanceof ImportKontekstuException wyjatek) {
            return wyjatek.getMessage() + przyczyna(wyjatek.getCause());
        }
        return "Nie udało się zaimportować kontekstu. Dane w programie są bez zmian." + przyczyna(blad);
    }

    /**
     * A new chooser each time, limited to .zip files, used for both the save and open dialogs.
     */
    private static FileChooser oknoPliku() {
        FileChooser okno = new FileChooser();
        okno.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Plik kontekstu ELFiK (*.zip)", "*.zip"));
        return okno;
    }

    /**
     * Compares NIPs after TaxIdValidator.normalize, so two spellings that normalize the same count
     * as the active context; with no active context the result is false.
     */
    private boolean aktywny(Kontekst kontekst) {
        Kontekst aktywny = getApplication().getKontekst();
        return aktywny != null
                && TaxIdValidator.normalize(aktywny.getNip())
                .equals(TaxIdValidator.normalize(kontekst.getNip()));
    }

    /**
     * Each task gets its own named thread; daemon threads do not keep the JVM running after the
     * windows close.
     */
    private static void uruchom(Task<?> zadanie, String nazwa) {
        Thread watek = new Thread(zadanie, nazwa);
        watek.setDaemon(true);
        watek.start();
    }

    /**
     * Zadanie z gotowym odbiorcą postępu przekazywanym do usług.
     */
    private abstract static class ZadanieZPostepem<T> extends Task<T> {

        /**
         * Same progress mapping as in usunWTle; as an instance field its updateMessage and
         * updateProgress calls update this task, e.g. 5 of 20 gives 0.25 and a zero total gives
         * indeterminate.
         */
        final PostepPracy postep = (komunikat, wykonane, wszystkie) -> {
            updateMessage(komunikat);
            if (wszystkie > 0L) {
                updateProgress(wykonane, wszystkie);
            } else {
                updateProgress(-1L, 1L);
            }
        };
    }

    @Override
    protected String getObjectName(Kontekst item) {
        // Name followed by NIP in parentheses, e.g. "Firma (1234567890)".
        return "%s (%s)".formatted(item.getNazwa(), item.getNip());
    }

    @Override
    protected String getEntityName() {
        return "kontekst";
    }

    @Override
    protected String getFormFxmlPath() {
        return "fxml/kontekst/kontekst-form.fxml";
    }

    @Override
    protected void configureFormController(AbstractController controller, Kontekst item) {
        // The cast requires the form loaded from getFormFxmlPath to use KontekstFormController;
        // the form opens in edit mode on the given item.
        KontekstFormController kfc = (KontekstFormController) controller;
        kfc.setCreateMode(false);
        kfc.setModel(item);
    }
}
