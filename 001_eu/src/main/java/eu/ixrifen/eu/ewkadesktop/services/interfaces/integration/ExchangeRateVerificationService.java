package eu.ixrifen.eu.ewkadesktop.services.interfaces.integration;

import eu.ixrifen.eu.ewkadesktop.helpers.KursNbpPorownanie;
import eu.ixrifen.eu.ewkadesktop.model.dto.ExchangeRateVerificationReport;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.Collection;
import java.util.List;

/**
 * Porównuje kursy na fakturach z kursami NBP.
 */
public interface ExchangeRateVerificationService {

    /**
     * Weryfikuje kursy na fakturach i zwraca raport.
     */
    ExchangeRateVerificationReport verify(List<FakturaDb> faktury);

    /** Zwraca wyniki porównania dla faktur, których kurs jest niezgodny z NBP. */
    List<KursNbpPorownanie.Wynik> niezgodneZNbp(Collection<FakturaDb> faktury);
}
