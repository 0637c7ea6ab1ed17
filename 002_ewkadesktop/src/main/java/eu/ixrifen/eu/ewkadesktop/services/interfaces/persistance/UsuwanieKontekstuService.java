package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

import eu.ixrifen.eu.ewkadesktop.model.dto.DaneUsuwaniaKontekstu;
import eu.ixrifen.eu.ewkadesktop.model.dto.PodsumowanieUsuwania;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

/**
 * Usuwanie kontekstu: nie z kontekstu aktywnego i nie bez kopii zapasowej bazy.
 */
public interface UsuwanieKontekstuService {

    // Komunikaty po polsku dla operatora.
    /** Kontekst aktywny nie może zostać usunięty. */
    String AKTYWNY = "Najpierw przełącz się na inny kontekst.";

    /**
     * Dane o tym, co czeka na usunięcie — do komunikatu operatora przed potwierdzeniem.
     */
    DaneUsuwaniaKontekstu dane(Kontekst kontekst);

    /**
     * Usuwa kontekst, zgłaszając postęp przez {@code postep}.
     */
    PodsumowanieUsuwania usun(Kontekst kontekst, DaneUsuwaniaKontekstu dane, PostepUsuwania postep) throws InterruptedException;

    /** Próba usunięcia aktywnego kontekstu. */
    class AktywnyKontekstException extends RuntimeException {
        /**
         * The message is the shared AKTYWNY text, so the screen and the exception say the same
         * thing.
         */
        public AktywnyKontekstException() {
            super(AKTYWNY);
        }
    }

    /** Kopia zapasowa przed usunięciem nie powiodła się. */
    class KopiaNieudanaException extends RuntimeException {
        /**
         * Thrown when the backup fails; the message states the context was not removed, so the
         * backup has to be made before any deletion step.
         */
        public KopiaNieudanaException(Throwable przyczyna) {
            super("Nie udało się zrobić kopii zapasowej bazy. Kontekst nie został usunięty.", przyczyna);
        }
    }
}
