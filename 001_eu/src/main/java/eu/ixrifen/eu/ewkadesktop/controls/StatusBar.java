package eu.ixrifen.eu.ewkadesktop.controls;

import eu.ixrifen.eu.ewkadesktop.helpers.SrodowiskoKsef;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Pasek statusu pod głównym widokiem: kontekst + czas ostatniego
 * odświeżenia + numer sesji KSeF + wysyłki offline + etykieta
 * środowiska (PROD / TEST / DEV) + numer wersji aplikacji.
 *
 * <p>Sekcja sesji pojawia się tylko gdy {@link #setSessionReference}
 * dostał niepusty reference numer. Sekcja etykiety środowiska pokazuje
 * się ZAWSZE: użytkownik musi wiedzieć czy edytuje faktury produkcyjne
 * czy testowe. Sekcja wersji również ZAWSZE.</p>
 */
public class StatusBar extends HBox {

    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");
    // Prefiks klas CSS etykiety srodowiska; poprzednia klasa jest usuwana po prefiksie.
    private static final String KLASA_SRODOWISKA = "status-bar-env-";

    private final ResourceBundle resourceBundle;

    private final Label kontekstLabel;
    private final Label lastRefreshLabel;
    private final Label sessionLabel;
    private final Separator sessionSeparator;
    private final Label offlineLabel;
    private final Separator offlineSeparator;
    private final Label environmentLabel;
    private final Label versionLabel;

    /**
     * @param resourceBundle bundle z tłumaczeniami (klucze {@code status.*}).
     */
    public StatusBar(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
        this.kontekstLabel = new Label();
        this.lastRefreshLabel = new Label();
        this.sessionLabel = new Label();
        // The session and offline separators are kept in fields so they can be hidden together
        // with their labels. The other separators are always shown.
        this.sessionSeparator = makeSeparator();
        this.offlineLabel = new Label();
        this.offlineSeparator = makeSeparator();
        this.environmentLabel = new Label();
        this.versionLabel = new Label();

        this.getStyleClass().add("status-bar");
        this.setAlignment(Pos.CENTER_LEFT);
        this.setMaxWidth(Double.MAX_VALUE);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // The spacer grows to push the environment label and the version label to the right edge.
        this.getChildren().setAll(kontekstLabel, makeSeparator(), lastRefreshLabel, sessionSeparator, sessionLabel,
                offlineSeparator, offlineLabel, spacer, environmentLabel, makeSeparator(), versionLabel);

        // A constant class, set once, because the session label is only ever visible when a
        // session is open.
        sessionLabel.getStyleClass().add("status-bar-session-open");

        // Each section starts in its empty state; the session and offline sections therefore start
        // hidden.
        setKontekst(null);
        setLastRefresh(null);
        setSessionReference(null);
        setOfflineOczekujace(0, 0);
        setEnvironment(SrodowiskoKsef.NIEZNANE, null);
        setVersion(null);
    }

    /**
     * Pokazuje referencyjny numer bieżącej sesji KSeF.
     * null / puste → sekcja ukryta.
     */
    public void setSessionReference(String sessionReference) {
        boolean open = sessionReference != null && !sessionReference.isBlank();
        // When there is no session the old text is kept but hidden, because visibility alone
        // controls what the user sees.
        if (open) {
            sessionLabel.setText(MessageFormat.format((resourceBundle).getString("status.session.open"),
                    sessionReference));
        }
        sessionLabel.setVisible(open);
        sessionLabel.setManaged(open);
        sessionSeparator.setVisible(open);
        sessionSeparator.setManaged(open);
    }

    /**
     * Pokazuje liczbę wysyłek czekających w kolejce offline.
     * 0 → sekcja ukryta. ≥ 1 → sekcja widoczna z licznikiem; gdy
     * {@code poTerminie > 0}, dodatkowo podświetlana (ostrzeżenie).
     *
     * @param oczekujace liczba wszystkich oczekujących wysyłek.
     * @param poTerminie podzbiór, którego termin wysyłki minął.
     */
    public void setOfflineOczekujace(long oczekujace, long poTerminie) {
        boolean widoczny = oczekujace > 0;
        if (widoczny) {
            String klucz = poTerminie > 0 ? "status.offline.overdue" : "status.offline.pending";
            // Both counts are passed to both message patterns; each pattern uses whichever
            // placeholders it needs.
            offlineLabel.setText(MessageFormat.format((resourceBundle).getString(klucz), oczekujace, poTerminie));
        }
        // Removing both classes before adding one keeps exactly one offline style class on the
        // label. The class is set even when the section is hidden.
        offlineLabel.getStyleClass().removeAll("status-bar-offline", "status-bar-offline-overdue");
        offlineLabel.getStyleClass().add(poTerminie > 0 ? "status-bar-offline-overdue" : "status-bar-offline");
        offlineLabel.setVisible(widoczny);
        offlineLabel.setManaged(widoczny);
        offlineSeparator.setVisible(widoczny);
        offlineSeparator.setManaged(widoczny);
    }

    /**
     * Pokazuje aktywny kontekst (nazwa + NIP). {@code null} = brak
     * aktywnego kontekstu.
     */
    public void setKontekst(Kontekst kontekst) {
        if (kontekst == null) {
            kontekstLabel.setText((resourceBundle).getString("status.context.empty"));
        } else {
            // MessageFormat formats numeric arguments with grouping; getNip's type decides whether
            // that applies here.
            kontekstLabel.setText(
                    MessageFormat.format((resourceBundle).getString("status.context.label"), kontekst.getNazwa(),
                            kontekst.getNip()));
        }
    }

    /**
     * Pokazuje czas ostatniego refreshu listy faktur.
     *
     * @param when LocalDateTime ostatniego refreshu lub null (pierwszy start).
     */
    public void setLastRefresh(LocalDateTime when) {
        if (when == null) {
            lastRefreshLabel.setText((resourceBundle).getString("status.lastRefresh.empty"));
        } else {
            lastRefreshLabel.setText(MessageFormat.format((resourceBundle).getString("status.lastRefresh"),
                    TIME_FMT.format(when)));
        }
    }

    /**
     * Wyświetla aktualne środowisko KSeF (PROD / TEST / DEV / nieznane).
     * Każde środowisko dostaje własną klasę CSS z prefiksem
     * {@value #KLASA_SRODOWISKA}.
     *
     * @param srodowisko rozpoznane środowisko.
     * @param pelnyAdresApi pełny URL endpointu KSeF API (do tooltipa), opcjonalnie null.
     */
    public void setEnvironment(SrodowiskoKsef srodowisko, String pelnyAdresApi) {
        String klucz = kluczSrodowiska(srodowisko);
        // Every class with the environment prefix is removed first, so switching environments
        // leaves exactly one such class.
        environmentLabel.getStyleClass().removeIf(klasa -> klasa.startsWith(KLASA_SRODOWISKA));
        environmentLabel.getStyleClass().add(KLASA_SRODOWISKA + klucz);
        environmentLabel.setText((resourceBundle).getString("status.environment." + klucz));
        // Without a usable address any earlier tooltip is removed rather than left showing an old
        // URL.
        environmentLabel.setTooltip(
                pelnyAdresApi != null && !pelnyAdresApi.isBlank() ? new Tooltip(pelnyAdresApi) : null);
    }

    private static String kluczSrodowiska(SrodowiskoKsef srodowisko) {
        // Null maps to the same "unknown" key as NIEZNANE, so the bundle only needs four
        // status.environment.* keys.
        return srodowisko == null ? "unknown" : switch (srodowisko) {
            case PROD -> "prod";
            case TEST -> "test";
            case DEV -> "dev";
            case NIEZNANE -> "unknown";
        };
    }

    /**
     * Wyświetla numer wersji aplikacji. null / puste → placeholder "?".
     */
    public void setVersion(String version) {
        // A blank version is treated like null and shown as "?".
        String value = version == null || version.isBlank() ? "?" : version;
        versionLabel.setText(MessageFormat.format((resourceBundle).getString("status.version"), value));
    }

    private Separator makeSeparator() {
        Separator sep = new Separator(Orientation.VERTICAL);
        sep.getStyleClass().add("status-bar-separator");
        return sep;
    }
}
