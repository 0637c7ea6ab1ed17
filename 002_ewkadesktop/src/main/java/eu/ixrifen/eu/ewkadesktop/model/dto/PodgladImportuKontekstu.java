package eu.ixrifen.eu.ewkadesktop.model.dto;

import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Podgląd pliku kontekstu pokazywany przed importem.
 *
 * @param nip               NIP kontekstu
 * @param nazwa             nazwa kontekstu
 * @param wersjaElfik       wersja programu z manifestu
 * @param dataEksportu      data eksportu z manifestu
 * @param faktury           liczba faktur
 * @param kontrahenci       liczba kontrahentów
 * @param produkty          liczba produktów
 * @param certyfikatOffline czy kontekst miał certyfikat Offline
 * @param przeszkoda        powód, dla którego import nie jest możliwy, albo {@code null}
 * @param baza              ścieżka bazy
 * @param katalogRoboczy    katalog roboczy importu
 */
public record PodgladImportuKontekstu(
        String nip,
        String nazwa,
        String wersjaElfik,
        String dataEksportu,
        long faktury,
        long kontrahenci,
        long produkty,
        boolean certyfikatOffline,
        String przeszkoda,
        Path baza,
        Path katalogRoboczy) {

    /**
     * Data eksportu w strefie systemowej; gdy nie da się jej odczytać, zwracana jest bez zmian.
     */
    public String dataEksportuDoOdczytu() {
        // OffsetDateTime.parse expects an ISO-8601 date with an offset, for example
        // 2024-03-05T10:15:30+01:00. That time is converted to the system zone and formatted as
        // dd.MM.yyyy HH:mm.
        try {
            return OffsetDateTime.parse(dataEksportu).atZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
        } catch (RuntimeException e) {
            // A date that cannot be parsed, including null, which makes parse throw
            // NullPointerException, is returned as it is. A null date is therefore shown as
            // "null".
            return dataEksportu;
        }
    }

    /**
     * Import is allowed only when no obstacle was set. An empty string still blocks import.
     */
    public boolean moznaImportowac() {
        return przeszkoda == null;
    }

    /**
     * Null fields appear in the text as "null".
     */
    public String tekst() {
        return "Kontekst: " + nazwa + " (NIP " + nip + ")\n"
                + "Plik z ELFiK " + wersjaElfik + ", eksport " + dataEksportuDoOdczytu()
                + "\n\nFaktur — " + faktury
                + ", kontrahentów — " + kontrahenci
                + ", produktów — " + produkty + '.';
    }
}
