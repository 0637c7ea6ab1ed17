/*
 * Runs application startup as a JavaFX background task, reporting message and progress steps along
 * the way. It initialises the application context, optionally takes an automatic backup, migrates
 * the schema, then loops until a license loads, falling back to a license dialog and blocking
 * until it answers. It then stores the saved theme in application state only, loads the Polish
 * resource bundle and tries to restore the last used context by NIP. The license must be stored
 * before that restore, because tryToLoadKontekst checks the NIP against it.
 */
package eu.ixrifen.eu.ewkadesktop.tasks;

import eu.ixrifen.eu.ewkadesktop.EwkaDesktopApplication;
import eu.ixrifen.eu.ewkadesktop.exceptions.LicenseException;
import eu.ixrifen.eu.ewkadesktop.helpers.LicenseContextGuard;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.concurrent.Task;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InitializationTask extends Task<Void> {

    private final EwkaDesktopApplication application;

    public InitializationTask(EwkaDesktopApplication application) {
        this.application = application;
    }

    /**
     * Fetches the context service from the application context on each call; being protected, a
     * subclass can replace the lookup.
     */
    protected Kontekst findKontekst(String nip) {
        eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService ks = application.getContext()
                .getInstance(eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService.class);
        return ks.findByNip(nip);
    }

    /**
     * A null lookup result leaves the application without a context, as does a NIP the license
     * guard rejects.
     */
    protected void tryToLoadKontekst(String nip) {
        // Kontekst nieobjęty licencją nie jest wczytywany na starcie.
        if (!LicenseContextGuard.isContextAllowed(application.getLicenseFileDto(), nip)) {
            log.info("Ostatni kontekst nie jest objęty licencją — start bez kontekstu");
            return;
        }
        // Logika do wczytania kontekstu na starcie: szukamy firmy po ostatnio używanym NIP-ie.
        // Jeśli istnieje, ustawiamy ją w aplikacji.
        Kontekst k = findKontekst(nip);
        if (k != null) {
            application.setKontekst(k);
        }
    }

    @Override
    protected Void call() throws Exception {
        updateMessage("Inicjalizacja systemu...");
        updateProgress(0.1, 1.0);

        var context = application.getContext();
        // Must come first, because every later getInstance call reads from this context.
        context.init();

        // Kopia bezpieczeństwa przed migracją schematu.
        eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService preMigrationSettings =
                context.getInstance(eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService.class);
        // A missing setting defaults to "true"; any stored text other than "true" in any letter
        // case, such as "yes", disables the backup.
        boolean autoBackupEnabled = Boolean.parseBoolean(
                preMigrationSettings.getGlobalSetting("backup.autoCreate", "true"));
        if (autoBackupEnabled) {
            updateMessage("Wykonywanie kopii zapasowej bazy danych...");
            updateProgress(0.15, 1.0);
            try {
                eu.ixrifen.eu.ewkadesktop.services.interfaces.util.BackupService backupService =
                        context.getInstance(eu.ixrifen.eu.ewkadesktop.services.interfaces.util.BackupService.class);
                backupService.createAutomaticBackup();
            } catch (Exception e) {
                log.warn("Nie udało się utworzyć kopii zapasowej przy starcie aplikacji — kontynuuję bez kopii", e);
            }
        }

        // Wykonujemy migrację schematu bazy danych zaraz po połączeniu
        updateMessage("Aktualizacja bazy danych...");
        updateProgress(0.2, 1.0);
        eu.ixrifen.eu.ewkadesktop.services.impl.persistance.MigrationService migrationService =
                context.getInstance(eu.ixrifen.eu.ewkadesktop.services.impl.persistance.MigrationService.class);
        // Exceptions here are not caught, so a failed migration fails the whole task.
        migrationService.migrate();

        updateMessage("Weryfikacja licencji...");
        updateProgress(0.5, 1.0);

        eu.ixrifen.eu.ewkadesktop.services.interfaces.license.LicenseVerifier licenseVerifier = context.getInstance(eu.ixrifen.eu.ewkadesktop.services.interfaces.license.LicenseVerifier.class);
        boolean licenseOk = false;

        // A non-null license ends the loop through continue; a null result or an exception (after
        // an alert) falls through to the license dialog.
        while (!licenseOk) {
            try {
                var loadedLicense = licenseVerifier.loadLicense();

                if (loadedLicense != null) {
                    licenseOk = true;
                    application.setLicenseFileDto(loadedLicense); // Zapisz do stanu
                    continue;
                }

            } catch (Exception e) {
                // Logika przechwycenia błędu i zamknięcia splash screena w celu wyświetlenia dialogu
                String errorMessage = e.getMessage();
                // The latch holds this worker thread until the queued Runnable has shown the alert
                // and the splash screen again.
                CountDownLatch latch = new CountDownLatch(1);

                application.hideSplashScreen();
                Platform.runLater(() -> {
                    application.showErrorAlert("Błąd licencji", "Nie udało się wczytać istniejącej licencji: " + errorMessage);
                    application.showSplashScreen();
                    latch.countDown();
                });
                latch.await();
            }

            // Jesteśmy tutaj, gdy nie ma pliku licencji (licenseOk == false)
            updateMessage("Brak licencji. Oczekiwanie na wprowadzenie tokena...");

            CompletableFuture<Boolean> licenseFuture = application.showLicenseDialogAndWait();
            // get() blocks this worker thread until the dialog completes the future.
            boolean licenseInstalled = licenseFuture.get().booleanValue();

            if (!licenseInstalled) {
                // Exit is queued on the FX thread and the exception fails the task, so nothing
                // after the loop runs.
                Platform.runLater(Platform::exit);
                throw new LicenseException("Instalacja licencji została anulowana przez użytkownika.");
            }

            // Token został zainstalowany. Ładujemy licencję.
            var loadedLicense = licenseVerifier.loadLicense();
            licenseOk = true;
            application.setLicenseFileDto(loadedLicense);
        }

        updateMessage("Wczytywanie ustawień...");
        updateProgress(0.7, 1.0);
        eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService settingsService =
                context.getInstance(eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService.class);

        // Ustawienie zapisanego motywu tylko w zmiennej (UI jeszcze nie istnieje).
        eu.ixrifen.eu.ewkadesktop.EwkaDesktopApplication.Theme savedTheme = settingsService.getSavedTheme();
        application.setCurrentThemeVarOnly(savedTheme);

        updateMessage("Ładowanie zasobów...");
        updateProgress(0.9, 1.0);
        // Ładuj ResourceBundle (tłumaczenia)
        java.util.ResourceBundle rb = java.util.ResourceBundle.getBundle("eu.ixrifen.eu.ewkadesktop.i18n.messages", java.util.Locale.forLanguageTag("pl"));
        application.setResourceBundle(rb);


        updateMessage("Uruchamianie...");
        updateProgress(1.0, 1.0);

        // Próbuj wczytać ostatnio używany kontekst (NIP) z ustawień i ustaw go w aplikacji
        java.util.Optional<String> lastNip = settingsService.getKontekstNip();
        // An empty Optional leaves no context set.
        lastNip.ifPresent(this::tryToLoadKontekst);
        // Holds the task for 300 ms after full progress is reported, before it returns.
        Thread.sleep(300);

        return null;
    }
}
