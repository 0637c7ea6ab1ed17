package eu.ixrifen.eu.ewkadesktop.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Manifest pliku eksportu kontekstu.
 *
 * @param format            numer formatu pliku
 * @param wersjaElfik       wersja programu, który utworzył plik
 * @param wersjaSchematu    wersja schematu bazy
 * @param nip               NIP kontekstu
 * @param nazwa             nazwa kontekstu
 * @param dataEksportu      data eksportu w formacie ISO-8601
 * @param liczby            liczby wierszy według nazw tabel
 * @param sha256            suma kontrolna SHA-256
 * @param certyfikatOffline czy kontekst miał certyfikat Offline
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ManifestKontekstu(
        @JsonProperty("format") int format,
        @JsonProperty("wersja_elfik") String wersjaElfik,
        @JsonProperty("wersja_schematu") String wersjaSchematu,
        @JsonProperty("nip") String nip,
        @JsonProperty("nazwa") String nazwa,
        @JsonProperty("data_eksportu") String dataEksportu,
        @JsonProperty("liczby") Map<String, Long> liczby,
        @JsonProperty("sha256") String sha256,
        @JsonProperty("certyfikat_offline") boolean certyfikatOffline) {

    /** Numer formatu pliku eksportu. */
    public static final int FORMAT = 1;

    /** Liczba wierszy danej tabeli; 0, gdy jej brak. */
    public long liczba(String tabela) {
        // A manifest without "liczby", or without the given table, gives 0 instead of an
        // exception. getOrDefault still returns null if the map holds an explicit null value for
        // that key.
        return liczby == null ? 0 : liczby.getOrDefault(tabela, 0L);
    }
}
