/*
 * Shows and manages the offline certificates of one taxpayer context, which is set through
 * kontekstNip. wczytaj fetches the entries from KsefCertificateService and fills the table and a
 * warning label. Each action (submit, check, import, revoke) validates its input on the FX thread
 * and runs the service call in a background Task through uruchom. On success the action reloads
 * the list, reselects the returned entry by id and shows a notification. State text, button
 * enablement, the detail label and the expiry warning all come from static helpers that take an
 * explicit Instant from the replaceable clock. kontekstNip must be set before wczytaj or importuj,
 * or both stop with a message.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.ksef;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.helpers.PemDer;
import eu.ixrifen.eu.ewkadesktop.helpers.WaznoscCertyfikatu;
import eu.ixrifen.eu.ewkadesktop.persistance.model.CertyfikatOfflineDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefCertificateService;

import java.io.File;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.MaskerPane;

/**
 * Ekran certyfikatów KSeF kontekstu: lista wpisów, formularz
 * złożenia wniosku, dokończenie asynchronicznego wniosku, import istniejącego
 * certyfikatu (DER/PEM) i unieważnienie.
 */
@Slf4j
public class KsefCertificatesController extends AbstractController {
    /**
     * Minute precision without seconds; it is used only through formatuj, so every date in the
     * table, the details and the messages shares this format.
     */
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** Ile dni przed wygaśnięciem ostatniego aktywnego certyfikatu pokazywane jest ostrzeżenie. */
    static final int DNI_OSTRZEZENIA = 30;

    /** Korzeń okna – maskowany na czas operacji w tle, gdy brak bloku treści. */
    @FXML private BorderPane root;
    /** Blok treści maskowany na czas operacji w tle. */
    @FXML private VBox tresc;
    @FXML private Label kontekstLabel;
    @FXML private Label ostrzezenieLabel;
    /** Pełny opis stanu zaznaczonego wpisu — uzupełnia skróconą kolumnę w tabeli. */
    @FXML private Label szczegolyLabel;
    @FXML private TableView<CertyfikatOfflineDb> certyfikatyTable;
    @FXML private TextField nazwaField;
    @FXML private Button sprawdzButton;
    @FXML private Button uniewaznijButton;
    @FXML private ComboBox<CertyfikatOfflineDb.Algorytm> algorytmCombo;
    @FXML private MaskerPane maskerPane;

    /**
     * Source of the certificate list and of every remote operation; only the list fetch in wczytaj
     * runs outside a background Task.
     */
    private final KsefCertificateService certificateService;
    /**
     * Must be set by the caller before wczytaj; a null or blank value makes wczytaj clear the
     * table and makes importuj refuse to start.
     */
    @Setter
    private String kontekstNip;

    /** Podmienialne w testach (deterministyczny czas, stuby dialogów); domyślnie
     * zegar systemowy i standardowe dialogi. */
    private Clock clock = Clock.systemDefaultZone();
    /**
     * Takes a dialog title and a semicolon-separated extension list and returns the chosen file,
     * or null, which makes importuj stop.
     */
    private BiFunction<String, String, File> wyborPliku = this::wybierzPlik;
    /**
     * A false result cancels the revocation before any Task is created.
     */
    private Predicate<CertyfikatOfflineDb> potwierdzenieUniewaznienia = this::potwierdzUniewaznienie;

    @Inject
    public KsefCertificatesController(KsefCertificateService certificateService) {
        this.certificateService = certificateService;
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    void setWyborPliku(BiFunction<String, String, File> wyborPliku) {
        this.wyborPliku = wyborPliku;
    }

    void setPotwierdzenieUniewaznienia(Predicate<CertyfikatOfflineDb> potwierdzenie) {
        this.potwierdzenieUniewaznienia = potwierdzenie;
    }

    /**
     * The combo is filled before ECDSA is selected and the columns exist before the table gets
     * data; the final call with null disables both action buttons and empties the detail label
     * until a row is selected.
     */
    @FXML
    public void initialize() {
        // The masker is optional in the layout, so a missing one is tolerated here.
        if (maskerPane != null) maskerPane.setVisible(false);
        algorytmCombo.getItems().setAll(CertyfikatOfflineDb.Algorytm.values());
        algorytmCombo.getSelectionModel().select(CertyfikatOfflineDb.Algorytm.ECDSA);
        zbudujKolumny();
        // Every selection change re-evaluates the buttons and details, including the reset caused
        // by replacing the items.
        certyfikatyTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, stary, nowy) -> odswiezPrzyciski(nowy));
        odswiezPrzyciski(null);
    }

    /** Wczytuje certyfikaty ustawionego kontekstu i odświeża ostrzeżenie. */
    public void wczytaj() {
        // Only null shows "-"; a blank context is shown as it is and then stopped by the check
        // below.
        kontekstLabel.setText("Kontekst: " + (kontekstNip == null ? "-" : kontekstNip));
        if (kontekstNip == null || kontekstNip.isBlank()) {
            certyfikatyTable.getItems().clear();
            pokazOstrzezenie("Nie wybrano kontekstu — nie wiadomo, czyje certyfikaty pokazać.");
            return;
        }
        List<CertyfikatOfflineDb> certyfikaty = certificateService.certyfikaty(kontekstNip);
        // setAll replaces the items and drops the selection, which is why the buttons are
        // refreshed afterwards and the actions reselect their entry with zaznacz.
        certyfikatyTable.getItems().setAll(certyfikaty);
        // The warning uses the same list and the same clock as the state column, so an entry
        // counted as active here shows "Aktywny" in the table.
        pokazOstrzezenie(ostrzezenie(certyfikaty, clock.instant()));
        odswiezPrzyciski(certyfikatyTable.getSelectionModel().getSelectedItem());
    }

    @FXML
    public void odswiez(ActionEvent event) {
        wczytaj();
    }

    @FXML
    public void close(ActionEvent event) {
        if (getCurrentStage() != null) getCurrentStage().close();
    }

    @FXML
    public void zlozWniosek(ActionEvent event) {
        // A null text counts as empty, and surrounding spaces are stripped both for the check and
        // for the request.
        final String nazwa = nazwaField.getText() == null ? "" : nazwaField.getText().trim();
        if (nazwa.isEmpty()) {
            powiadom("Podaj nazwę certyfikatu — po niej rozpoznasz go w tym oknie i w portalu KSeF.", "warning");
            return;
        }

        // call() runs off the FX thread, so it uses only the captured name and the service, never
        // the controls.
        Task<CertyfikatOfflineDb> task = new Task<>() {
            @Override
            protected CertyfikatOfflineDb call() throws Exception {
                updateMessage("Składanie wniosku o certyfikat...");
                return certificateService.zlozWniosek(nazwa);
            }
        };
        // The list is reloaded before zaznacz, because zaznacz can only select an item that is
        // already in the refreshed table.
        uruchom(task, wpis -> {
            nazwaField.clear();
            wczytaj();
            zaznacz(wpis);
            powiadom("Wniosek złożony (nr " + wpis.getNrRefWniosku() + "). KSeF wystawia certyfikat asynchronicznie — "
                    + "za chwilę użyj przycisku „Sprawdź stan wniosku”. Możesz zamknąć program: "
                    + "wniosek i klucz są już zapisane.", "info");
        }, "Nie udało się złożyć wniosku o certyfikat");
    }

    @FXML
    public void sprawdzWniosek(ActionEvent event) {
        final CertyfikatOfflineDb wybrany = certyfikatyTable.getSelectionModel().getSelectedItem();
        if (!mozliweSprawdzenieWniosku(wybrany)) {
            powiadom("Wybierz z listy wniosek oczekujący na wystawienie przez KSeF.", "warning");
            return;
        }
        // The reference number is read here on the FX thread, so the background task never reads
        // the selection, which may change meanwhile.
        final String nrRef = wybrany.getNrRefWniosku();

        Task<CertyfikatOfflineDb> task = new Task<>() {
            @Override
            protected CertyfikatOfflineDb call() throws Exception {
                updateMessage("Sprawdzanie stanu wniosku...");
                return certificateService.dokonczWniosek(nrRef);
            }
        };
        uruchom(task, wpis -> {
            wczytaj();
            zaznacz(wpis);
            // The returned entry decides both the text and the style; only a rejected request is
            // shown as an error, and a pending one as info.
            powiadom(komunikatStanuWniosku(wpis), stylKomunikatu(wpis));
        }, "Nie udało się sprawdzić stanu wniosku");
    }

    @FXML
    public void importuj(ActionEvent event) {
        if (kontekstNip == null || kontekstNip.isBlank()) {
            powiadom("Wybierz kontekst, do którego ma trafić certyfikat.", "warning");
            return;
        }

        // The filter string is split on semicolons in wybierzPlik; cancelling either dialog ends
        // the import without starting a task.
        File plikCertyfikatu = wyborPliku.apply("Wybierz plik certyfikatu (DER lub PEM)",
                "*.cer;*.crt;*.pem;*.der");
        if (plikCertyfikatu == null) return;
        File plikKlucza = wyborPliku.apply("Wybierz plik klucza prywatnego (DER lub PEM)",
                "*.key;*.pem;*.der");
        if (plikKlucza == null) return;

        // Algorithm and name are read before the task starts; with an empty name field the
        // certificate file name, e.g. "firma.pem", becomes the entry name.
        final CertyfikatOfflineDb.Algorytm algorytm = algorytmCombo.getValue();
        final String nazwa = nazwaField.getText() != null && !nazwaField.getText().isBlank()
                ? nazwaField.getText().trim() : plikCertyfikatu.getName();

        Task<CertyfikatOfflineDb> task = new Task<>() {
            @Override
            protected CertyfikatOfflineDb call() throws Exception {
                updateMessage("Import certyfikatu...");
                // Both files are read and converted to DER in the background; a read or conversion
                // failure reaches the error handler in uruchom like a service error.
                byte[] certyfikat = PemDer.doDer(Files.readAllBytes(plikCertyfikatu.toPath()));
                byte[] klucz = PemDer.doDer(Files.readAllBytes(plikKlucza.toPath()));
                return certificateService.importuj(kontekstNip, nazwa, certyfikat, klucz, algorytm);
            }
        };
        uruchom(task, wpis -> {
            nazwaField.clear();
            wczytaj();
            zaznacz(wpis);
            powiadom("Zaimportowano certyfikat " + wpis.getNumerSeryjny()
                    + " (ważny do " + formatuj(wpis.getWaznyDo()) + ").", "info");
        }, "Nie udało się zaimportować certyfikatu");
    }

    @FXML
    public void uniewaznij(ActionEvent event) {
        final CertyfikatOfflineDb wybrany = certyfikatyTable.getSelectionModel().getSelectedItem();
        if (!mozliweUniewaznienie(wybrany)) {
            powiadom("Wybierz z listy wystawiony, nieunieważniony certyfikat.", "warning");
            return;
        }
        // The confirmation comes after validation, so the dialog only appears for an entry that
        // can be revoked.
        if (!potwierdzenieUniewaznienia.test(wybrany)) return;

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                updateMessage("Unieważnianie certyfikatu...");
                certificateService.uniewaznij(wybrany);
                return null;
            }
        };
        // The task returns nothing, so the message uses the serial number of the entry captured
        // before the task started.
        uruchom(task, nic -> {
            wczytaj();
            powiadom("Certyfikat " + wybrany.getNumerSeryjny()
                    + " został unieważniony. Kody QR II na fakturach wystawionych tym certyfikatem przestaną "
                    + "potwierdzać wystawcę przy weryfikacji (kod QR I działa dalej). Obowiązek "
                    + "przesłania tych faktur do KSeF nie zmienia się.", "info");
        }, "Nie udało się unieważnić certyfikatu");
    }

    /** Krótki opis stanu wpisu do kolumny tabeli, wyliczany z danych certyfikatu i wniosku;
     *  wystawiony certyfikat jest „Aktywny” tylko w okresie ważności i z kluczem prywatnym. */
    static String stanOpis(CertyfikatOfflineDb certyfikat, Instant teraz) {
        // Revocation outranks the request status, so a revoked entry reads "Unieważniony" whatever
        // its status; a null status yields an empty cell.
        if (certyfikat == null) return "";
        if (certyfikat.isUniewazniony()) return "Unieważniony";
        if (certyfikat.getStatusWniosku() == null) return "";
        return switch (certyfikat.getStatusWniosku()) {
            case OCZEKUJE -> "Wniosek w przetwarzaniu";
            case ODRZUCONY -> "Wniosek odrzucony";
            case WYSTAWIONY -> stanWystawionego(certyfikat, teraz);
        };
    }

    /**
     * Checks run from a missing period to expiry, then not-yet-valid, then the key; with notAfter
     * equal to teraz the result is already "Wygasł", since the end instant counts as expired,
     * while teraz equal to notBefore counts as valid.
     */
    private static String stanWystawionego(CertyfikatOfflineDb certyfikat, Instant teraz) {
        Optional<WaznoscCertyfikatu.Okres> okres = WaznoscCertyfikatu.okres(certyfikat);
        if (okres.isEmpty()) return "Bez certyfikatu X.509";
        if (!teraz.isBefore(okres.get().notAfter())) return "Wygasł";
        if (teraz.isBefore(okres.get().notBefore())) return "Jeszcze nieważny";
        return maKlucz(certyfikat) ? "Aktywny" : "Bez klucza prywatnego";
    }

    /** Ostatnia chwila ważności wpisu (Instant.MIN, gdy brak okresu ważności) — na niej oparte ostrzeżenie o wygasaniu. */
    private static Instant koniecWaznosci(CertyfikatOfflineDb certyfikat) {
        // In ostrzezenie only entries whose state is "Aktywny" reach this, and that state requires
        // a period, so the Instant.MIN fallback does not affect the warning.
        return WaznoscCertyfikatu.okres(certyfikat).map(WaznoscCertyfikatu.Okres::notAfter).orElse(Instant.MIN);
    }

    private static boolean maKlucz(CertyfikatOfflineDb certyfikat) {
        // A blank stored key counts as missing, so such an entry can never become "Aktywny".
        return certyfikat.getKluczPrywatnyDer() != null && !certyfikat.getKluczPrywatnyDer().isBlank();
    }

    /** Ostrzeżenie dla listy certyfikatów kontekstu; pusty tekst, gdy któryś aktywny
     *  certyfikat jest ważny dłużej niż DNI_OSTRZEZENIA dni. */
    static String ostrzezenie(List<CertyfikatOfflineDb> certyfikaty, Instant teraz) {
        // A null list and an empty list give the same message, which differs from the message for
        // entries none of which is active.
        if (certyfikaty == null || certyfikaty.isEmpty()) {
            return "Ten kontekst nie ma żadnego certyfikatu Offline — wystawianie faktur "
                    + "offline jest niedostępne. Złóż wniosek albo zaimportuj certyfikat.";
        }
        java.util.List<CertyfikatOfflineDb> aktywne = certyfikaty.stream()
                .filter(c -> "Aktywny".equals(stanOpis(c, teraz))).toList();
        if (aktywne.isEmpty()) {
            // Only non-revoked pending requests count, in line with revocation taking precedence
            // in stanOpis.
            boolean oczekujace = certyfikaty.stream()
                    .anyMatch(c -> !c.isUniewazniony()
                            && c.getStatusWniosku() == CertyfikatOfflineDb.StatusWniosku.OCZEKUJE);
            return oczekujace
                    ? "Żaden certyfikat nie jest jeszcze gotowy — wniosek czeka na wystawienie "
                      + "przez KSeF. Sprawdź jego stan, zanim zaczniesz wystawiać faktury offline."
                    : "Brak ważnego certyfikatu Offline — wystawianie faktur offline jest niedostępne.";
        }
        // Example: with DNI_OSTRZEZENIA at 30, active certificates ending in 10 and in 20 days
        // both fall before granica, so the warning names the later end; if a third one ends in 40
        // days, allMatch fails and the result is the empty string.
        Instant granica = teraz.plus(Duration.ofDays(DNI_OSTRZEZENIA));
        boolean wszystkieKonczaSie = aktywne.stream()
                .allMatch(c -> koniecWaznosci(c).isBefore(granica));
        if (wszystkieKonczaSie) {
            CertyfikatOfflineDb najdalszy = aktywne.stream()
                    .max(Comparator.comparing(KsefCertificatesController::koniecWaznosci)).orElseThrow();
            return "Ważność certyfikatu kończy się " + formatuj(najdalszy.getWaznyDo())
                    + " — złóż wniosek o nowy, zanim ten wygaśnie.";
        }
        return "";
    }

    /** Pełny opis stanu wpisu dla etykiety pod tabelą: stan z kolumny, przyczyna
     *  odrzucenia, numer wniosku i koniec ważności. */
    static String szczegoly(CertyfikatOfflineDb certyfikat, Instant teraz) {
        if (certyfikat == null) return "";
        // Example: a rejected request with a blank reason and reference "R1" yields "Wniosek
        // odrzucony — KSeF nie podał przyczyny. Nr wniosku: R1"; a date suffix follows only when
        // getWaznyDo is set.
        StringBuilder opis = new StringBuilder(stanOpis(certyfikat, teraz));
        if (certyfikat.getStatusWniosku() == CertyfikatOfflineDb.StatusWniosku.ODRZUCONY) {
            opis.append(" — ").append(certyfikat.getPrzyczynaOdrzucenia() != null
                    && !certyfikat.getPrzyczynaOdrzucenia().isBlank()
                            ? certyfikat.getPrzyczynaOdrzucenia() : "KSeF nie podał przyczyny");
        }
        if (certyfikat.getNrRefWniosku() != null) {
            opis.append(". Nr wniosku: ").append(certyfikat.getNrRefWniosku());
        }
        if (certyfikat.getWaznyDo() != null) {
            opis.append(". Ważny do: ").append(formatuj(certyfikat.getWaznyDo()));
        }
        return opis.toString();
    }

    /** Unieważnić można wyłącznie wystawiony i jeszcze nieunieważniony certyfikat. */
    static boolean mozliweUniewaznienie(CertyfikatOfflineDb certyfikat) {
        return certyfikat != null
                && !certyfikat.isUniewazniony()
                && certyfikat.getStatusWniosku() == CertyfikatOfflineDb.StatusWniosku.WYSTAWIONY;
    }

    /** Sprawdzić stan można tylko dla oczekującego wniosku z numerem referencyjnym. */
    static boolean mozliweSprawdzenieWniosku(CertyfikatOfflineDb certyfikat) {
        // A blank reference number also disables checking, because dokonczWniosek is called with
        // that number.
        return certyfikat != null
                && certyfikat.getNrRefWniosku() != null
                && !certyfikat.getNrRefWniosku().isBlank()
                && certyfikat.getStatusWniosku() == CertyfikatOfflineDb.StatusWniosku.OCZEKUJE;
    }

    /** Komunikat dla użytkownika po sprawdzeniu stanu wniosku. */
    static String komunikatStanuWniosku(CertyfikatOfflineDb wpis) {
        // A missing status is reported the same way as a request that is still pending.
        if (wpis.getStatusWniosku() == null) {
            return "Wniosek wciąż jest przetwarzany przez KSeF — sprawdź ponownie za chwilę.";
        }
        return switch (wpis.getStatusWniosku()) {
            case OCZEKUJE -> "Wniosek wciąż jest przetwarzany przez KSeF — sprawdź ponownie za chwilę.";
            case ODRZUCONY -> "KSeF odrzucił wniosek: " + (wpis.getPrzyczynaOdrzucenia() != null
                    && !wpis.getPrzyczynaOdrzucenia().isBlank() ? wpis.getPrzyczynaOdrzucenia()
                    : "bez podania przyczyny");
            case WYSTAWIONY -> "Certyfikat " + wpis.getNumerSeryjny()
                    + " został wystawiony i zapisany. Możesz wystawiać faktury offline.";
        };
    }

    private static String stylKomunikatu(CertyfikatOfflineDb wpis) {
        // Sets the notification style, where only a rejection counts as an error.
        return wpis.getStatusWniosku() == CertyfikatOfflineDb.StatusWniosku.ODRZUCONY ? "error" : "info";
    }

    private void zbudujKolumny() {
        // Any columns declared in the layout are removed, so the table shows exactly these six, in
        // this order.
        certyfikatyTable.getColumns().clear();
        TableColumn<CertyfikatOfflineDb, String> nazwa = kolumna("Nazwa", 200, CertyfikatOfflineDb::getNazwa);
        TableColumn<CertyfikatOfflineDb, String> numer = kolumna("Numer seryjny", 220, CertyfikatOfflineDb::getNumerSeryjny);
        TableColumn<CertyfikatOfflineDb, String> algorytm = kolumna("Algorytm", 90,
                c -> c.getAlgorytm() == null ? "" : c.getAlgorytm().name());
        // W tabeli skrót stanu — pełny opis pokazuje etykieta szczegolyLabel pod tabelą.
        TableColumn<CertyfikatOfflineDb, String> stan = kolumna("Stan", 150, c -> stanOpis(c, clock.instant()));
        TableColumn<CertyfikatOfflineDb, String> od = kolumna("Ważny od", 130, c -> formatuj(c.getWaznyOd()));
        TableColumn<CertyfikatOfflineDb, String> waznyDo = kolumna("Ważny do", 130, c -> formatuj(c.getWaznyDo()));
        certyfikatyTable.getColumns().addAll(List.of(nazwa, numer, algorytm, stan, od, waznyDo));
    }

    private TableColumn<CertyfikatOfflineDb, String> kolumna(String tytul, double szerokosc,
                                                             Function<CertyfikatOfflineDb, String> wartosc) {
        TableColumn<CertyfikatOfflineDb, String> kolumna = new TableColumn<>(tytul);
        kolumna.setPrefWidth(szerokosc);
        // Each cell gets a new read-only wrapper, so later changes to the entry are not observed;
        // a null from the extractor shows as an empty cell.
        kolumna.setCellValueFactory(dane -> new ReadOnlyStringWrapper(nieNull(wartosc.apply(dane.getValue()))));
        return kolumna;
    }

    private static String nieNull(String wartosc) {
        return wartosc == null ? "" : wartosc;
    }

    private static String formatuj(LocalDateTime czas) {
        // A null date appears as "-", both in the table and in messages.
        return czas == null ? "-" : czas.format(DATA);
    }

    private void odswiezPrzyciski(CertyfikatOfflineDb wybrany) {
        // „Sprawdź stan wniosku” tylko dla wniosku wciąż oczekującego, „Unieważnij” tylko
        // dla wystawionego, nieunieważnionego certyfikatu.
        sprawdzButton.setDisable(!mozliweSprawdzenieWniosku(wybrany));
        uniewaznijButton.setDisable(!mozliweUniewaznienie(wybrany));
        // Pełny opis stanu — kolumna w tabeli pokazuje tylko skrót.
        szczegolyLabel.setText(szczegoly(wybrany, clock.instant()));
    }

    private void pokazOstrzezenie(String tekst) {
        boolean jest = tekst != null && !tekst.isBlank();
        ostrzezenieLabel.setText(jest ? tekst : "");
        // managed=false — pusty, niewidoczny komunikat nie zostawia dziury w układzie.
        ostrzezenieLabel.setVisible(jest);
        ostrzezenieLabel.setManaged(jest);
        // The class is removed before it is added, so repeated warnings never stack duplicate
        // classes and an empty text leaves the label unstyled.
        ostrzezenieLabel.getStyleClass().removeAll("status-bar-offline-overdue");
        if (jest) {
            ostrzezenieLabel.getStyleClass().add("status-bar-offline-overdue");
        }
    }

    /** Po odświeżeniu listy przywraca zaznaczenie wskazanego wpisu (po id), bo
     * ObservableList.setAll kasuje selekcję. */
    private void zaznacz(CertyfikatOfflineDb wpis) {
        if (wpis == null) return;
        // Matches by id rather than by reference, since the entry returned by the service need not
        // be the same object as the reloaded table item; if no row has that id, the selection
        // stays empty.
        certyfikatyTable.getItems().stream()
                .filter(c -> c.getId() == wpis.getId())
                .findFirst()
                .ifPresent(c -> certyfikatyTable.getSelectionModel().select(c));
    }

    private <T> void uruchom(Task<T> task, Consumer<T> poSukcesie, String bladOpis) {
        // Masks the content block if it exists, otherwise the whole root; a failure is logged with
        // its top-level message and shown with the first non-empty message in its cause chain.
        executeBackgroundTask(task, maskerPane, tresc != null ? tresc : root,
                poSukcesie,
                blad -> {
                    log.warn("{}: {}", bladOpis, blad.getMessage());
                    powiadom(bladOpis + ": " + komunikat(blad), "error");
                });
    }

    /** Pierwszy niepusty komunikat w łańcuchu przyczyn wyjątku, licząc od góry. */
    private static String komunikat(Throwable blad) {
        Throwable t = blad;
        // The loop ends at the end of the chain or at an exception that is its own cause; a
        // wrapper with a null message around an exception with the text "brak pliku" yields "brak
        // pliku".
        while (t != null && t != t.getCause()) {
            if (t.getMessage() != null && !t.getMessage().isBlank()) return t.getMessage();
            t = t.getCause();
        }
        return "nieznany błąd";
    }

    private void powiadom(String tresc, String typ) {
        // Without an application reference, the notification is dropped rather than causing a
        // failure.
        if (getApplication() != null) {
            getApplication().showNotification(tresc, "Certyfikaty KSeF", typ);
        }
    }

    private File wybierzPlik(String tytul, String filtr) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(tytul);
        // The first filter turns e.g. "*.cer;*.crt" into two patterns; the second allows any file.
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Certyfikat lub klucz", filtr.split(";")),
                new FileChooser.ExtensionFilter("Wszystkie pliki", "*.*"));
        // Returns null when the dialog is cancelled, which the callers treat as an abort.
        return chooser.showOpenDialog(getCurrentStage());
    }

    private boolean potwierdzUniewaznienie(CertyfikatOfflineDb certyfikat) {
        Alert alert = Dialogi.potwierdzenie(
                "Unieważnienie certyfikatu",
                "Unieważnić certyfikat " + certyfikat.getNumerSeryjny() + "?",
                "Operacji nie da się cofnąć. Po unieważnieniu nie wystawisz nim ani jednej faktury "
                        + "offline — dopóki nie będzie innego ważnego certyfikatu, tryb offline "
                        + "pozostanie niedostępny.");
        // The dialog is owned by the current stage if there is one, else by the root stage, else
        // it has no owner.
        if (getCurrentStage() != null) alert.initOwner(getCurrentStage());
        else if (getRootStage() != null) alert.initOwner(getRootStage());

        // Only an explicit OK confirms; closing the dialog or choosing any other button gives
        // false.
        return alert.showAndWait()
                .filter(odp -> odp == ButtonType.OK)
                .isPresent();
    }
}
