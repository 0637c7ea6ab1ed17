/*
 * Persists application settings as string key-value pairs, with typed accessors for the theme,
 * license text and active context NIP.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

import eu.ixrifen.eu.ewkadesktop.EwkaDesktopApplication;

import java.util.Map;
import java.util.Optional;

public interface UstawieniaService {

    /**
     * Interface fields are implicitly public static final, so these key strings are shared
     * constants for every caller.
     */
    String KEY_DETAILS_PANEL_VISIBLE = "ui.detailsPanel.visible";
    String KEY_CHARTS_VISIBLE = "ui.charts.visible";
    String KEY_TABLE_VISIBLE_COLUMNS = "ui.table.visibleColumns";
    String KEY_INVOICE_PREVIEW_LANGUAGE = "ui.invoicePreview.language";
    String KEY_MAX_BACKUPS = "backup.maxCount";
    String KEY_BACKUP_AUTO_CREATE = "backup.autoCreate";
    String KEY_VERIFY_EXCHANGE_RATES = "import.verifyExchangeRates";

    String getGlobalSetting(String key, String defaultValue);

    void saveGlobalSetting(String key, String value);

    /**
     * An empty Optional signals a missing key and leaves any fallback to the caller.
     */
    Optional<String> readGlobalSetting(String key);

    void saveGlobalSettings(Map<String, String> settings);

    EwkaDesktopApplication.Theme getSavedTheme();

    String getSavedLicense();

    void saveTheme(EwkaDesktopApplication.Theme theme);

    void saveKontekstNip(String nip);

    Optional<String> getKontekstNip();

    void saveLicense(String license);

}
