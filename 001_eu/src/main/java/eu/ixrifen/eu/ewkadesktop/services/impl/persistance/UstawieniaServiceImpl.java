package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.EwkaDesktopApplication.Theme;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.UstawieniaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.UstawienieDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;

import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.mybatis.guice.transactional.Transactional;

/**
 * Implementacja usługi służącej do trwałego zapisywania (w lokalnej bazie danych) preferencji i ustawień
 * personalizacji aplikacji desktopowej.
 * <p>
 * Przechowuje m.in. wybrany przez użytkownika motyw kolorystyczny, zapamiętany aktywny kontekst NIP
 * (obsługa wielu firm), a także trwale przechowuje token licencji w bazie danych.
 */
@Slf4j
public class UstawieniaServiceImpl implements UstawieniaService
{
    private static final String KEY_THEME = "app.theme";
    private static final String KEY_LICENSE = "app.license";
    private static final String KEY_LAST_KONTEKST_ID = "app.lastKontekstId";


    private final UstawieniaMapper ustawieniaMapper;

    /**
     * Konstruktor z wstrzykniętą iniekcją zależności (Mappery z MyBatis).
     *
     * @param ustawieniaMapper Mapper bazodanowy dla tabeli ustawień globalnych.
     */
    @Inject
    public UstawieniaServiceImpl(UstawieniaMapper ustawieniaMapper)
    {
        this.ustawieniaMapper = ustawieniaMapper;
    }

    /**
     * Pobiera wartość ustawienia globalnego o podanym kluczu z lokalnej bazy danych.
     *
     * @param key          Klucz ustawienia systemowego.
     * @param defaultValue Wartość domyślna, zwracana gdy rekord nie istnieje lub wystąpił błąd.
     * @return Zapisana wartość tekstowa (String) ustawienia lub podana wartość domyślna.
     */
    @Override
    public String getGlobalSetting(String key, String defaultValue)
    {
        // Any database error is logged and swallowed, so callers always get either the stored
        // value or the default. The theme, licence and context getters rely on this.
        try
        {
            Optional<UstawienieDb> setting = ustawieniaMapper.findGlobalByKey(key);

            // A row whose value is null still maps to the default, since Optional.map yields empty
            // on null.
            return setting.map(UstawienieDb::getWartosc).orElse(defaultValue);
        } catch (Exception e)
        {
            log.error("Nie udało się pobrać ustawienia: " + key, e);
            return defaultValue;
        }
    }

    /**
     * Zapisuje lub nadpisuje (UPSERT) podane ustawienie globalne.
     *
     * @param key   Klucz ustawienia systemowego.
     * @param value Nowa wartość tekstowa ustawienia do zapisania w bazie.
     */
    @Override
    public void saveGlobalSetting(String key, String value)
    {
        // Write errors are only logged, so the caller cannot tell that a save failed.
        try
        {
            // Tworzymy obiekt modelu bazodanowego
            UstawienieDb setting = new UstawienieDb(key, value, "");
            ustawieniaMapper.saveOrUpdate(setting);
        } catch (Exception e)
        {
            log.error("Nie udało się zapisać ustawienia: " + key, e);
        }
    }

    @Override
    public Optional<String> readGlobalSetting(String key)
    {
        // Unlike getGlobalSetting, this method lets mapper exceptions through and turns a stored
        // null into an empty string. So an empty Optional means only that the key is absent.
        return ustawieniaMapper.findGlobalByKey(key)
            .map(ustawienie -> ustawienie.getWartosc() == null ? "" : ustawienie.getWartosc());
    }

    @Override
    @Transactional
    public void saveGlobalSettings(Map<String, String> settings)
    {
        // All settings are written in one transaction, so one failing entry rolls back the whole
        // map. A null map throws NullPointerException.
        settings.forEach((key, value) -> ustawieniaMapper.saveOrUpdate(new UstawienieDb(key, value, "")));
    }

    /**
     * Pobiera ostatnio zapamiętany motyw graficzny użytkownika.
     * Jeśli zapisany ciąg znaków nie pasuje do żadnej wartości w enumie {@link Theme},
     * metoda bezpiecznie przywraca profil {@link Theme#LIGHT}.
     *
     * @return Enum {@link Theme} reprezentujący aktywny motyw.
     */
    @Override
    public Theme getSavedTheme()
    {
        String themeName = getGlobalSetting(KEY_THEME, Theme.LIGHT.name());
        try
        {
            // valueOf is case-sensitive, so the stored text must equal the enum constant name
            // exactly.
            return Theme.valueOf(themeName);
        } catch (IllegalArgumentException e)
        {
            log.warn("Nieznany motyw w bazie: {}. Przywracam domyślny.", themeName);
            return Theme.LIGHT;
        }
    }

    /**
     * Wczytuje surowy tekstowy ciąg znaków z tokenem licencji z tabeli ustawień globalnych.
     *
     * @return Token licencji lub {@code null}.
     */
    @Override
    public String getSavedLicense()
    {
        return getGlobalSetting(KEY_LICENSE, null);
    }

    /**
     * Zapisuje wybrany motyw graficzny w lokalnej tabeli ustawień.
     *
     * @param theme Nowy motyw do ustawienia.
     */
    @Override
    public void saveTheme(Theme theme)
    {
        // A null theme throws NullPointerException here, before saveGlobalSetting's error handling
        // is reached.
        saveGlobalSetting(KEY_THEME, theme.name());
    }

    /**
     * Zapamiętuje identyfikator aktualnie wybranego kontekstu księgowego (Numeru NIP).
     *
     * @param nip Numer NIP aktywnej firmy.
     */
    @Override
    public void saveKontekstNip(String nip)
    {
        saveGlobalSetting(KEY_LAST_KONTEKST_ID, nip);
    }

    /**
     * Pobiera zapamiętany identyfikator ostatnio aktywnej firmy/kontekstu księgowego.
     *
     * @return Obiekt {@link Optional} zawierający NIP, lub pusty element, jeśli nie skonfigurowano kontekstu.
     */
    @Override
    public Optional<String> getKontekstNip()
    {
        // Null comes back both when the key is missing and when reading fails, so both give an
        // empty Optional.
        String ret = getGlobalSetting(KEY_LAST_KONTEKST_ID, null);
        if (ret != null)
            return Optional.of(ret);
        return Optional.empty();
    }

    /**
     * Zapisuje token licencji aplikacji do tabeli ustawień globalnych.
     *
     * @param jwtToken Token licencji.
     */
    @Override
    public void saveLicense(String jwtToken)
    {
        saveGlobalSetting(KEY_LICENSE, jwtToken);
    }

}
