/*
 * A JavaFX panel that lists the offline KSeF certificates and certificate requests of one context
 * NIP, and lets the user file a request, finish it, import a certificate with its key from files,
 * or revoke one. The caller sets kontekstNip and then calls wczytaj, which fetches the entries
 * from the service, fills the table and shows or hides the warning label. Each action builds a
 * Task that calls the service off the FX thread and runs it through uruchom. On success the action
 * reloads, reselects the affected row by id and shows a notification. The package-private static
 * helpers turn an entry and a moment into state texts and button rules, and the clock, the file
 * chooser and the confirmation dialog can be replaced through setters.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.ksef;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.helpers.PemDer;
import eu.ixrifen.eu.ewkadesktop.persistance.model.CertyfikatOfflineDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefCertificateService;

import java.io.File;
import java.nio.file.Files;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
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
 * Panel certyfikatów offline KSeF wybranego kontekstu: lista wniosków i
 * certyfikatów, złożenie wniosku, dokończenie wniosku ({@code sprawdzWniosek}),
 * import przez przeglądarkę plików oraz unieważnianie.
 */
@Slf4j
public class KsefCertificatesController extends AbstractController {

    /**
     * Minute precision only; every date shown in the table, the details and the notifications
     * passes through formatuj with this pattern.
     */
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** Na ile dni przed wygaśnięciem certyfikatu pokazywać ostrzeżenie. */
    static final int DNI_OSTRZEZENIA = 30;

    @FXML
    private BorderPane root;
    /**
     * This is the node that the background tasks cover while they run; when FXML does not inject
     * it, uruchom covers root instead.
     */
    @FXML
    private VBox tresc;
    @FXML
    private Label kontekstLabel;
    /**
     * pokazOstrzezenie shows this label only while there is warning text, and it adds the overdue
     * style class at the same time.
     */
    @FXML
    private Label ostrzezenieLabel;
    @FXML
    private Label szczegolyLabel;
    @FXML
    private TableView<CertyfikatOfflineDb> certyfikatyTable;
    @FXML
    private TextField nazwaField;
    @FXML
    private Button sprawdzButton;
    @FXML
    private Button uniewaznijButton;
    @FXML
    private ComboBox<CertyfikatOfflineDb.Algorytm> algorytmCombo;
    /**
     * It may be absent from the FXML, so initialize checks it for null before hiding it.
     */
    @FXML
    private MaskerPane maskerPane;

    /**
     * Every read and write of certificates goes through this service; the controller holds no
     * certificate state apart from the table items.
     */
    private final KsefCertificateService certificateService;

    /**
     * This must be set before wczytaj or importuj; null or blank means no context is chosen.
     */
    @Setter
    private String kontekstNip;
    /**
     * Every "now" that the controller computes comes from this clock, so a fixed clock makes the
     * states and warnings repeatable.
     */
    private Clock clock = Clock.systemDefaultZone();
    /**
     * The first argument is the dialog title and the second is a semicolon-separated list of
     * patterns; a null result means the user cancelled.
     */
    private BiFunction<String, String, File> wyborPliku = this::wybierzPlik;
    /**
     * A false result stops uniewaznij before any service call is made.
     */
    private Predicate<CertyfikatOfflineDb> potwierdzenieUniewaznienia = this::potwierdzUniewaznienie;

    @Inject
    public KsefCertificatesController(KsefCertificateService certificateService) {
        this.certificateService = certificateService;
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Podmienia sposób wyboru pliku (domyślnie systemowy dialog). */
    void setWyborPliku(BiFunction<String, String, File> wyborPliku) {
        this.wyborPliku = wyborPliku;
    }

    /** Podmienia potwierdzenie unieważnienia (domyślnie modal Tak/Nie). */
    void setPotwierdzenieUniewaznienia(Predicate<CertyfikatOfflineDb> potwierdzenie) {
        this.potwierdzenieUniewaznienia = potwierdzenie;
    }

    @FXML
    public void initialize() {
        if (maskerPane != null) {
            maskerPane.setVisible(false);
        }
        // The choice offered here is only read by importuj; ECDSA is the default.
        algorytmCombo.getItems().setAll(CertyfikatOfflineDb.Algorytm.values());
        algorytmCombo.getSelectionModel().select(CertyfikatOfflineDb.Algorytm.ECDSA);
        zbudujKolumny();
        // The listener keeps the buttons and the details label in step with the selection whenever
        // the selection changes.
        certyfikatyTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, stary, nowy) -> odswiezPrzyciski(nowy));
        // No row is selected yet, so both action buttons start disabled and the details text is
        // empty.
        odswiezPrzyciski(null);
    }

    public void wczytaj() {
        // A null context shows "-", while a blank string is shown as it is and then rejected by
        // the check below.
        kontekstLabel.setText("Kontekst: " + (kontekstNip == null ? "-" : kontekstNip));
        if (kontekstNip == null || kontekstNip.isBlank()) {
            // The old rows are cleared so that entries from a previous context stay hidden once
            // the context is lost.
            certyfikatyTable.getItems().clear();
            pokazOstrzezenie("Nie wybrano kontekstu — nie wiadomo, czyje certyfikaty pokazać.");
            return;
        }
        List<CertyfikatOfflineDb> certyfikaty = certificateService.certyfikaty(kontekstNip);
        certyfikatyTable.getItems().setAll(certyfikaty);
        // An empty string from ostrzezenie hides the label, and any other text shows it.
        pokazOstrzezenie(ostrzezenie(certyfikaty, LocalDateTime.now(clock)));
        // Replacing the items may leave no row selected, so the buttons are recomputed from
        // whatever the selection now is.
        odswiezPrzyciski(certyfikatyTable.getSelectionModel().getSelectedItem());
    }

    @FXML
    public void odswiez(ActionEvent event) {
        wczytaj();
    }

    @FXML
    public void close(ActionEvent event) {
        if (getCurrentStage() != null) {
            getCurrentStage().close();
        }
    }

    // --- wniosek ---

    @FXML
    public void zlozWniosek(ActionEvent event) {
        // Null text counts as empty, and leading and trailing spaces are not kept in the name.
        String nazwa = nazwaField.getText() == null ? "" : nazwaField.getText().trim();
        if (nazwa.isEmpty()) {
            powiadom("Podaj nazwę certyfikatu — po niej rozpoznasz go w tym oknie i w portalu KSeF.", "warning");
            return;
        }
        // The service only gets the name; the task captures it as an effectively final local.
        Task<CertyfikatOfflineDb> task = new Task<CertyfikatOfflineDb>() {
            @Override
            protected CertyfikatOfflineDb call() throws Exception {
                updateMessage("Składanie wniosku o certyfikat...");
                return certificateService.zlozWniosek(nazwa);
            }
        };
        // On success the form is cleared, the list is reloaded and the new entry is selected; a
        // failure goes to the error handler in uruchom.
        uruchom(task, wpis -> {
            nazwaField.clear();
            wczytaj();
            zaznacz(wpis);
            powiadom("Wniosek złożony (nr " + wpis.getNrRefWniosku() + "). KSeF wystawia certyfikat "
                            + "asynchronicznie — za chwilę użyj przycisku „Sprawdź stan wniosku”. "
                            + "Możesz zamknąć program: wniosek i klucz są już zapisane.",
                    "info");
        }, "Nie udało się złożyć wniosku o certyfikat");
    }

    @FXML
    public void sprawdzWniosek(ActionEvent event) {
        CertyfikatOfflineDb wybrany = certyfikatyTable.getSelectionModel().getSelectedItem();
        // The same rule disables sprawdzButton, and it is checked again here because the handler
        // can be invoked directly.
        if (!mozliweSprawdzenieWniosku(wybrany)) {
            powiadom("Wybierz z listy wniosek oczekujący na wystawienie przez KSeF.", "warning");
            return;
        }
        // The reference number is read on the FX thread, and only this string reaches the task.
        String nrRef = wybrany.getNrRefWniosku();
        Task<CertyfikatOfflineDb> task = new Task<CertyfikatOfflineDb>() {
            @Override
            protected CertyfikatOfflineDb call() throws Exception {
                updateMessage("Sprawdzanie stanu wniosku...");
                return certificateService.dokonczWniosek(nrRef);
            }
        };
        uruchom(task, wpis -> {
            wczytaj();
            zaznacz(wpis);
            // The returned entry decides the text and the style: a rejected request gives "error",
            // any other status gives "info".
            powiadom(komunikatStanuWniosku(wpis), stylKomunikatu(wpis));
        }, "Nie udało się sprawdzić stanu wniosku");
    }

    // --- import przez przeglądarkę ---

    @FXML
    public void importuj(ActionEvent event) {
        // Unlike zlozWniosek, import needs the context because the service stores the certificate
        // under kontekstNip.
        if (kontekstNip == null || kontekstNip.isBlank()) {
            powiadom("Wybierz kontekst, do którego ma trafić certyfikat.", "warning");
            return;
        }
        // The certificate file is chosen first and the key file second; cancelling either dialog
        // ends the import with nothing changed.
        File plikCertyfikatu = wyborPliku.apply("Wybierz plik certyfikatu (DER lub PEM)", "*.cer;*.crt;*.pem;*.der");
        if (plikCertyfikatu == null) {
            return;
        }
        File plikKlucza = wyborPliku.apply("Wybierz plik klucza prywatnego (DER lub PEM)", "*.key;*.pem;*.der");
        if (plikKlucza == null) {
            return;
        }
        // The algorithm and the name are read on the FX thread, before the task starts, because
        // the task must not touch the controls.
        CertyfikatOfflineDb.Algorytm algorytm = algorytmCombo.getValue();
        // A blank name field falls back to the certificate file name, for example the name of the
        // chosen .pem file.
        String nazwa = (nazwaField.getText() == null || nazwaField.getText().isBlank())
                ? plikCertyfikatu.getName()
                : nazwaField.getText().trim();

        Task<CertyfikatOfflineDb> task = new Task<CertyfikatOfflineDb>() {
            @Override
            protected CertyfikatOfflineDb call() throws Exception {
                updateMessage("Import certyfikatu...");
                // The files are read and converted to DER inside the task, so file or format
                // errors reach the error notification and do not block the UI.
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
                            + " (ważny do " + formatuj(wpis.getWaznyDo()) + ").",
                    "info");
        }, "Nie udało się zaimportować certyfikatu");
    }

    @FXML
    public void uniewaznij(ActionEvent event) {
        CertyfikatOfflineDb wybrany = certyfikatyTable.getSelectionModel().getSelectedItem();
        // Only an issued certificate that has not been revoked passes; the same rule drives
        // uniewaznijButton.
        if (wybrany == null || !mozliweUniewaznienie(wybrany)) {
            powiadom("Wybierz z listy wystawiony, nieunieważniony certyfikat.", "warning");
            return;
        }
        if (!potwierdzenieUniewaznienia.test(wybrany)) {
            return;
        }
        // A Void task returns null, so the success consumer gets null and uses the captured
        // wybrany for the message.
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                updateMessage("Unieważnianie certyfikatu...");
                certificateService.uniewaznij(wybrany);
                return null;
            }
        };
        uruchom(task, nic -> {
            wczytaj();
            powiadom("Certyfikat " + wybrany.getNumerSeryjny()
                            + " został unieważniony. Kody QR II na fakturach wystawionych tym certyfikatem "
                            + "przestaną potwierdzać wystawcę przy weryfikacji (kod QR I działa dalej). "
                            + "Obowiązek przesłania tych faktur do KSeF nie zmienia się.",
                    "info");
        }, "Nie udało się unieważnić certyfikatu");
    }

    /** Włącza przyciski zgodnie z zaznaczonym wierszem i pokazuje jego szczegóły. */
    private void odswiezPrzyciski(CertyfikatOfflineDb wybrany) {
        // A null selection disables both buttons and empties the details.
        sprawdzButton.setDisable(!mozliweSprawdzenieWniosku(wybrany));
        uniewaznijButton.setDisable(!mozliweUniewaznienie(wybrany));
        szczegolyLabel.setText(szczegoly(wybrany, LocalDateTime.now(clock)));
    }

    private void pokazOstrzezenie(String tekst) {
        // Null and blank text both count as no warning.
        boolean jest = tekst != null && !tekst.isBlank();
        ostrzezenieLabel.setText(jest ? tekst : "");
        ostrzezenieLabel.setVisible(jest);
        // Clearing managed along with visible stops a hidden label from keeping its space in the
        // layout.
        ostrzezenieLabel.setManaged(jest);
        // The class is removed before it is added, so repeated calls never stack duplicate entries
        // in the style class list.
        ostrzezenieLabel.getStyleClass().removeAll("status-bar-offline-overdue");
        if (jest) {
            ostrzezenieLabel.getStyleClass().add("status-bar-offline-overdue");
        }
    }

    /** Zaznacza na liście wiersz o tym samym id co wpis. */
    private void zaznacz(CertyfikatOfflineDb wpis) {
        if (wpis == null) {
            return;
        }
        // The row is looked up among the reloaded table items by id and the table's own element is
        // selected, so it works when wpis is a different instance from the listed one.
        certyfikatyTable.getItems().stream()
                .filter(c -> c.getId() == wpis.getId())
                .findFirst()
                .ifPresent(c -> certyfikatyTable.getSelectionModel().select(c));
    }

    private <T> void uruchom(Task<T> task, Consumer<T> poSukcesie, String bladOpis) {
        // The masker, the node to block and both callbacks go to the inherited
        // executeBackgroundTask; the error callback logs a short line and shows the deepest useful
        // message.
        executeBackgroundTask(task, maskerPane, tresc != null ? tresc : root, poSukcesie,
                blad -> {
                    log.warn("{}: {}", bladOpis, blad.getMessage());
                    powiadom(bladOpis + ": " + komunikat(blad), "error");
                });
    }

    private static String komunikat(Throwable blad) {
        Throwable t = blad;
        // The loop walks the cause chain and stops when a throwable names itself as its cause; a
        // wrapper with a null message around a cause with message "x" gives "x".
        while (t != null && t != t.getCause()) {
            if (t.getMessage() != null && !t.getMessage().isBlank()) {
                return t.getMessage();
            }
            t = t.getCause();
        }
        // This is reached when no throwable in the chain has a non-blank message.
        return "nieznany błąd";
    }

    private void powiadom(String tresc, String typ) {
        // Without an application (for example in tests) notifications are skipped.
        if (getApplication() != null) {
            getApplication().showNotification(tresc, "Certyfikaty KSeF", typ);
        }
    }

    private File wybierzPlik(String tytul, String filtr) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(tytul);
        // The filter string is split into patterns, so "*.key;*.pem;*.der" becomes three patterns,
        // and a second filter accepts all files.
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Certyfikat lub klucz", filtr.split(";")),
                new FileChooser.ExtensionFilter("Wszystkie pliki", "*.*"));
        // showOpenDialog returns null on cancel, which importuj treats as abort.
        return chooser.showOpenDialog(getCurrentStage());
    }

    private boolean potwierdzUniewaznienie(CertyfikatOfflineDb certyfikat) {
        Alert alert = Dialogi.potwierdzenie("Unieważnienie certyfikatu",
                "Unieważnić certyfikat " + certyfikat.getNumerSeryjny() + "?",
                "Operacji nie da się cofnąć. Po unieważnieniu nie wystawisz nim ani jednej faktury offline — "
                        + "dopóki nie będzie innego ważnego certyfikatu, tryb offline pozostanie niedostępny.");
        // The dialog is owned by the current stage if there is one, otherwise by the root stage,
        // so that it opens over the right window.
        if (getCurrentStage() != null) {
            alert.initOwner(getCurrentStage());
        } else if (getRootStage() != null) {
            alert.initOwner(getRootStage());
        }
        // Only an explicit OK confirms; any other button or closing the dialog counts as refusal.
        return alert.showAndWait()
                .filter(odp -> odp == ButtonType.OK)
                .isPresent();
    }

    // --- logika prezentacji ---

    /** Jednowierszowy opis stanu do listy. */
    static String stanOpis(CertyfikatOfflineDb certyfikat, LocalDateTime teraz) {
        if (certyfikat == null) {
            return "";
        }
        // Revocation is checked before the status, so a revoked WYSTAWIONY entry shows
        // "Unieważniony".
        if (certyfikat.isUniewazniony()) {
            return "Unieważniony";
        }
        if (certyfikat.getStatusWniosku() == null) {
            return "";
        }
        return switch (certyfikat.getStatusWniosku()) {
            case OCZEKUJE -> "Wniosek w przetwarzaniu";
            case ODRZUCONY -> "Wniosek odrzucony";
            case WYSTAWIONY -> stanWystawionego(certyfikat, teraz);
        };
    }

    private static String stanWystawionego(CertyfikatOfflineDb certyfikat, LocalDateTime teraz) {
        // The end is inclusive, so waznyDo equal to teraz already counts as expired; a missing
        // date skips its check.
        if (certyfikat.getWaznyDo() != null && !certyfikat.getWaznyDo().isAfter(teraz)) {
            return "Wygasł";
        }
        if (certyfikat.getWaznyOd() != null && certyfikat.getWaznyOd().isAfter(teraz)) {
            return "Jeszcze nieważny";
        }
        // A certificate inside its validity window counts as "Aktywny" only when a private key is
        // stored.
        return maKlucz(certyfikat) ? "Aktywny" : "Bez klucza prywatnego";
    }

    private static boolean maKlucz(CertyfikatOfflineDb certyfikat) {
        // The key is held as text; null or blank means no usable key.
        return certyfikat.getKluczPrywatnyDer() != null && !certyfikat.getKluczPrywatnyDer().isBlank();
    }

    /** Ostrzeżenie dla listy certyfikatów kontekstu; pusty tekst oznacza brak ostrzeżenia. */
    static String ostrzezenie(List<CertyfikatOfflineDb> certyfikaty, LocalDateTime teraz) {
        if (certyfikaty == null || certyfikaty.isEmpty()) {
            return "Ten kontekst nie ma żadnego certyfikatu Offline — wystawianie faktur offline jest "
                    + "niedostępne. Złóż wniosek albo zaimportuj certyfikat.";
        }
        List<CertyfikatOfflineDb> aktywne = certyfikaty.stream()
                .filter(c -> "Aktywny".equals(stanOpis(c, teraz)))
                .toList();
        if (aktywne.isEmpty()) {
            // A pending request that has not been revoked changes the message, but no row is
            // active yet.
            boolean oczekuje = certyfikaty.stream().anyMatch(c ->
                    !c.isUniewazniony() && c.getStatusWniosku() == CertyfikatOfflineDb.StatusWniosku.OCZEKUJE);
            return oczekuje
                    ? "Żaden certyfikat nie jest jeszcze gotowy — wniosek czeka na wystawienie przez KSeF. "
                    + "Sprawdź jego stan, zanim zaczniesz wystawiać faktury offline."
                    : "Brak ważnego certyfikatu Offline — wystawianie faktur offline jest niedostępne.";
        }
        // With the 30-day limit, a certificate that ends 10 days from now is before the boundary
        // and one that ends 60 days from now is not.
        LocalDateTime granica = teraz.plusDays(DNI_OSTRZEZENIA);
        // Ostrzegamy tylko, gdy wszystkie aktywne wygasają przed granicą — jeden ważny dłużej
        // wystarcza, nawet jeśli drugi niedługo wygaśnie.
        boolean wszystkieKonczaSie = aktywne.stream()
                .allMatch(c -> c.getWaznyDo() != null && c.getWaznyDo().isBefore(granica));
        if (wszystkieKonczaSie) {
            // This is never null here: aktywne is non-empty and every entry passed the non-null
            // waznyDo check above.
            LocalDateTime najdalszy = aktywne.stream()
                    .map(CertyfikatOfflineDb::getWaznyDo)
                    .max(LocalDateTime::compareTo)
                    .orElse(null);
            return "Ważność certyfikatu kończy się " + formatuj(najdalszy)
                    + " — złóż wniosek o nowy, zanim ten wygaśnie.";
        }
        return ""; // aktywny jest i nic nie grozi — etykieta ostrzeżenia zostaje ukryta
    }

    /** Tekst pod listą dla zaznaczonego wiersza: stan, przyczyna odrzucenia, nr wniosku i termin ważności. */
    static String szczegoly(CertyfikatOfflineDb certyfikat, LocalDateTime teraz) {
        if (certyfikat == null) {
            return "";
        }
        // A rejected entry with reason X and number R gives "Wniosek odrzucony — X. Nr wniosku:
        // R", followed by the end date when it is known.
        StringBuilder opis = new StringBuilder(stanOpis(certyfikat, teraz));
        if (certyfikat.getStatusWniosku() == CertyfikatOfflineDb.StatusWniosku.ODRZUCONY) {
            opis.append(" — ")
                    .append(certyfikat.getPrzyczynaOdrzucenia() != null && !certyfikat.getPrzyczynaOdrzucenia().isBlank()
                            ? certyfikat.getPrzyczynaOdrzucenia()
                            : "KSeF nie podał przyczyny");
        }
        if (certyfikat.getNrRefWniosku() != null) {
            opis.append(". Nr wniosku: ").append(certyfikat.getNrRefWniosku());
        }
        if (certyfikat.getWaznyDo() != null) {
            opis.append(". Ważny do: ").append(formatuj(certyfikat.getWaznyDo()));
        }
        return opis.toString();
    }

    /** Unieważnić można tylko wystawiony, jeszcze nieunieważniony certyfikat. */
    static boolean mozliweUniewaznienie(CertyfikatOfflineDb certyfikat) {
        // The action handler uses this rule as well as the button, so both stay consistent when
        // the rule changes.
        return certyfikat != null
                && !certyfikat.isUniewazniony()
                && certyfikat.getStatusWniosku() == CertyfikatOfflineDb.StatusWniosku.WYSTAWIONY;
    }

    /** Sprawdzić można tylko oczekujący wniosek z numerem referencyjnym. */
    static boolean mozliweSprawdzenieWniosku(CertyfikatOfflineDb certyfikat) {
        // A blank reference number fails as well, since dokonczWniosek needs a real one.
        return certyfikat != null
                && certyfikat.getNrRefWniosku() != null
                && !certyfikat.getNrRefWniosku().isBlank()
                && certyfikat.getStatusWniosku() == CertyfikatOfflineDb.StatusWniosku.OCZEKUJE;
    }

    static String komunikatStanuWniosku(CertyfikatOfflineDb wpis) {
        // wpis must not be null; a missing status gets the same text as OCZEKUJE.
        if (wpis.getStatusWniosku() == null) {
            return "Wniosek wciąż jest przetwarzany przez KSeF — sprawdź ponownie za chwilę.";
        }
        return switch (wpis.getStatusWniosku()) {
            case OCZEKUJE -> "Wniosek wciąż jest przetwarzany przez KSeF — sprawdź ponownie za chwilę.";
            case ODRZUCONY -> "KSeF odrzucił wniosek: "
                    + (wpis.getPrzyczynaOdrzucenia() != null && !wpis.getPrzyczynaOdrzucenia().isBlank()
                    ? wpis.getPrzyczynaOdrzucenia() : "bez podania przyczyny");
            case WYSTAWIONY -> "Certyfikat " + wpis.getNumerSeryjny()
                    + " został wystawiony i zapisany. Możesz wystawiać faktury offline.";
        };
    }

    private static String stylKomunikatu(CertyfikatOfflineDb wpis) {
        // Only a rejected request is shown as an error; a request that is still pending is
        // informational.
        return wpis.getStatusWniosku() == CertyfikatOfflineDb.StatusWniosku.ODRZUCONY ? "error" : "info";
    }

    private void zbudujKolumny() {
        // Any columns declared in FXML are removed first, so the table always has exactly these
        // six.
        certyfikatyTable.getColumns().clear();
        TableColumn<CertyfikatOfflineDb, String> nazwa = kolumna("Nazwa", 200,
                CertyfikatOfflineDb::getNazwa);
        TableColumn<CertyfikatOfflineDb, String> numer = kolumna("Numer seryjny", 220,
                CertyfikatOfflineDb::getNumerSeryjny);
        TableColumn<CertyfikatOfflineDb, String> algorytm = kolumna("Algorytm", 90,
                c -> c.getAlgorytm() == null ? "" : c.getAlgorytm().name());
        // The state is computed with the clock each time the cell value is requested, so it
        // reflects the moment of the last render or reload.
        TableColumn<CertyfikatOfflineDb, String> stan = kolumna("Stan", 150,
                c -> stanOpis(c, LocalDateTime.now(clock)));
        TableColumn<CertyfikatOfflineDb, String> od = kolumna("Ważny od", 130,
                c -> formatuj(c.getWaznyOd()));
        TableColumn<CertyfikatOfflineDb, String> doKol = kolumna("Ważny do", 130,
                c -> formatuj(c.getWaznyDo()));
        certyfikatyTable.getColumns().addAll(List.of(nazwa, numer, algorytm, stan, od, doKol));
    }

    private TableColumn<CertyfikatOfflineDb, String> kolumna(String tytul, double szerokosc,
                                                             Function<CertyfikatOfflineDb, String> wartosc) {
        TableColumn<CertyfikatOfflineDb, String> kolumna = new TableColumn<>(tytul);
        kolumna.setPrefWidth(szerokosc);
        // Each value is wrapped once in a read-only property, so a cell changes only when the
        // table is refreshed, for example through wczytaj; null becomes an empty string.
        kolumna.setCellValueFactory(dane -> new ReadOnlyStringWrapper(nieNull(wartosc.apply(dane.getValue()))));
        return kolumna;
    }

    private static String nieNull(String wartosc) {
        return wartosc == null ? "" : wartosc;
    }

    private static String formatuj(LocalDateTime czas) {
        // A missing date is shown as "-", never as an empty cell.
        return czas == null ? "-" : czas.format(DATA);
    }
}
