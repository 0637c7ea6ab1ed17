package eu.ixrifen.eu.ewkadesktop.services.interfaces.integration;

import eu.ixrifen.eu.ewkadesktop.model.dto.KursNbp;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;

/**
 * Przeliczanie kwot faktur na PLN oraz dostęp do kursów NBP.
 */
public interface CurrencyConversionService {

    /**
     * Kurs waluty faktury względem PLN.
     */
    BigDecimal rateFor(FakturaDb faktura);

    /**
     * Converts kwota to PLN for the given invoice.
     */
    BigDecimal toPln(BigDecimal kwota, FakturaDb faktura);

    Optional<KursNbp> kursNbp(FakturaDb faktura);

    LocalDate dzienKursuNbp(FakturaDb faktura);

    /**
     * An empty Optional means no NBP rate is available for that currency and date.
     */
    Optional<KursNbp> kursNbpNaDzien(String waluta, LocalDate data);

    /**
     * Fills in NBP rates for one currency and returns an int count.
     */
    int uzupelnijKursyNbp(String waluta);
}
