package eu.ixrifen.eu.ewkadesktop.controllers.export.strategy;

/**
 * Odbiorca postepu eksportu raportowanego przez strategie.
 */
@FunctionalInterface
public interface ExportProgress {

    /** Postep pusty - dla wywolan, ktore nie sledza postepu. */
    ExportProgress NOOP = (done, total, message) -> {
    };

    /**
     * @param done    ile jednostek pracy zakonczono
     * @param total   ile jednostek pracy jest do zrobienia
     * @param message tresc wyswietlana obok paska postepu
     */
    void report(int done, int total, String message);
}
