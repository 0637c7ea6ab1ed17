package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

/**
 * Zgłaszanie postępu pracy serwisu do okna, bez zależności od Swinga.
 */
@FunctionalInterface
public interface PostepPracy {

    /**
     * Opis bieżącego kroku oraz wykonane/wszystkie do paska postępu.
     */
    void zglos(String komunikat, long wykonane, long wszystkie);

    /** Nic nie zgłasza. */
    PostepPracy BRAK = (komunikat, wykonane, wszystkie) -> { };
}
