package eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef;

import eu.ixrifen.eu.ewkadesktop.model.dto.KsefBatchSendResult;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.List;
import java.util.function.Consumer;

/**
 * Handling of invoices whose sending to KSeF was deferred.
 */
public interface KsefDeferredSendService {

    /** Invoices waiting to be sent for the context. */
    List<FakturaDb> doWyslania(String kontekstId);

    /**
     * Counts the pending invoices of the context instead of listing them. The count is returned as
     * a long.
     */
    long liczbaDoWyslania(String kontekstId);

    /** Invoices past their send deadline. */
    List<FakturaDb> poTerminie(String kontekstId);

    /**
     * Invoices whose send deadline falls within the next {@code dni} days.
     */
    List<FakturaDb> bliskoTerminu(String kontekstId, int dni);

    /**
     * Invoices requiring a technical correction.
     */
    List<FakturaDb> wymagajaceKorektyTechnicznej(String kontekstId);

    /**
     * Sends the pending invoices of the context.
     */
    KsefBatchSendResult wyslijZalegle(String kontekstId, Consumer<String> onProgress) throws Exception;

}
