package eu.ixrifen.eu.ewkadesktop.model.dto.ksef;

/**
 * Przyczyna, dla której dokument z KSeF nie został zapisany.
 */
public enum PrzyczynaPominiecia {

    /** Rodzaj dokumentu nieobsługiwany przez program. */
    RODZAJ("rodzaj dokumentu nieobsługiwany przez program"),

    /** Nie udało się odczytać dokumentu. */
    ODCZYT("nie udało się odczytać dokumentu"),

    /** Nie udało się zapisać dokumentu. */
    ZAPIS("nie udało się zapisać dokumentu");

    /**
     * This is the user-facing text and is shown as-is by KsefPominietyDokument.opis().
     */
    private final String tekst;

    PrzyczynaPominiecia(String tekst) {
        this.tekst = tekst;
    }

    /**
     * Opis przyczyny dla użytkownika.
     */
    public String tekst() {
        return tekst;
    }
}
