package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

/**
 * Obiekt, któremu można odczytać i ustawić bieżący kontekst.
 */
public interface KontekstAware {

    /**
     * May return null if nothing has been set yet.
     */
    Kontekst getKontekst();

    void setKontekst(Kontekst kontekst);
}
