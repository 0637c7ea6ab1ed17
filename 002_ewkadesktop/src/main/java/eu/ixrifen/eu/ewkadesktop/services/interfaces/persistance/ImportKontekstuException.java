package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

/**
 * Import kontekstu nie udał się — dane w programie są bez zmian. Jeden wyjątek na dwie
 * odmiany: wpierw plik nie wczytał się w ogóle ({@link #uszkodzony} / {@link #nowszaWersja}),
 * dalej wczytany, ale nie udało się go przekształcić albo zapisać
 * ({@link #bladMigracji} / {@link #bladImportu}).
 *
 * <p>Komunikaty są gotowymi zdaniami po polsku dla ekranu. Techniczna przyczyna wędruje
 * w przyczynę — w treści o niej nie wspominają.
 */
public class ImportKontekstuException extends Exception {

    /**
     * Shared text so every corrupt-file case shows the same sentence; uszkodzony reuses it.
     */
    public static final String USZKODZONY =
            "Plik jest uszkodzony albo nie jest plikiem eksportu kontekstu ELFiK.";

    /**
     * Message-only constructor for cases with no underlying cause.
     */
    public ImportKontekstuException(String komunikat) { super(komunikat); }

    public ImportKontekstuException(String komunikat, Throwable przyczyna) {
        super(komunikat, przyczyna);
    }

    public static ImportKontekstuException uszkodzony(Throwable przyczyna) {
        return new ImportKontekstuException(USZKODZONY, przyczyna);
    }

    /**
     * Carries no cause because the file was read; only its version is too new.
     */
    public static ImportKontekstuException nowszaWersja(String wersjaElfik) {
        return new ImportKontekstuException(
                "Plik pochodzi z ELFiK " + wersjaElfik
                        + ". Zaktualizuj program do tej wersji albo nowszej.");
    }

    /**
     * The version is of the program that produced the file, not of this one.
     */
    public static ImportKontekstuException bladMigracji(String wersjaElfik, Throwable przyczyna) {
        return new ImportKontekstuException(
                "Nie udało się przekształcić pliku z ELFiK " + wersjaElfik
                        + " do tej wersji programu. Dane w programie są bez zmian.", przyczyna);
    }

    /**
     * Names the context NIP in the message so the operator can see which import failed.
     */
    public static ImportKontekstuException bladImportu(String nip, Throwable przyczyna) {
        return new ImportKontekstuException(
                "Nie udało się zaimportować kontekstu " + nip
                        + ". Dane w programie są bez zmian.", przyczyna);
    }
}
