package eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaUpoDb;

import java.util.Optional;

public interface KsefUpoService {

    /**
     * The Optional is empty when no UPO is held for the number.
     */
    Optional<FakturaUpoDb> getUpo(String ksefNumber);

    /**
     * Czy należy teraz pobrać UPO dla danego numeru KSeF.
     */
    boolean shouldFetchUpo(String ksefNumber);

}
