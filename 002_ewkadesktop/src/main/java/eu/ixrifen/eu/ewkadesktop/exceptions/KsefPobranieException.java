package eu.ixrifen.eu.ewkadesktop.exceptions;

import lombok.Getter;

/**
 * Błąd pobierania faktury z KSeF wraz z rodzajem przyczyny.
 */
@Getter
public class KsefPobranieException extends KsefException {

    /** Co zawiodło. */
    private final Rodzaj rodzaj;

    /**
     * Use this variant when there is no underlying exception; getCause() is then null.
     */
    public KsefPobranieException(Rodzaj rodzaj, String komunikat) {
        super(komunikat);
        this.rodzaj = rodzaj;
    }

    /**
     * The cause is passed to the superclass constructor.
     */
    public KsefPobranieException(Rodzaj rodzaj, String komunikat, Throwable przyczyna) {
        super(komunikat, przyczyna);
        this.rodzaj = rodzaj;
    }

    /**
     * The kind lets callers react without parsing the message, for example retrying after
     * LIMIT_KSEF or SIEC.
     */
    public enum Rodzaj {
        /** Problem z numerem KSeF. */
        NUMER,
        /** Brak kontekstu wywołania. */
        BRAK_KONTEKSTU,
        /** Problemy z uwierzytelnieniem do KSeF. */
        UWIERZYTELNIENIE,
        /** Brak dostępu do faktury. */
        BRAK_DOSTEPU,
        /** Przekroczony limit żądań KSeF. */
        LIMIT_KSEF,
        /** Przekroczony limit lokalny. */
        LIMIT_LOKALNY,
        /** Błąd sieci. */
        SIEC,
        /** Niezgodność integralności pobranego dokumentu. */
        INTEGRALNOSC,
        /** Inny błąd pobrania dokumentu. */
        DOKUMENT,
        /** Faktura pobrana, ale nie udało się jej zapisać lokalnie. */
        ZAPIS,
        /** Zadanie przerwane. */
        PRZERWANE
    }
}
