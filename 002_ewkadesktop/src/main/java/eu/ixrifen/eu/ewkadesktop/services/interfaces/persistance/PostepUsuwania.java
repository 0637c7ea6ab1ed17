package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

/**
 * Zgłaszanie postępu usuwania kontekstu do okna, bez zależności od Swinga.
 */
@FunctionalInterface
public interface PostepUsuwania {

    /**
     * Opis bieżącego kroku oraz wykonana faza/wszystkie fazy do paska postępu.
     */
    void zglos(String komunikat, long wykonanaFaza, long wszystkieFazy);

    /** Nic nie zgłasza. */
    PostepUsuwania BRAK = (komunikat, wykonanaFaza, wszystkieFazy) -> { };
}
