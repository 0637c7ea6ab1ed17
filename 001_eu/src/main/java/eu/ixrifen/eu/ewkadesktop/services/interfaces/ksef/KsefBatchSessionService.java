package eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef;

import eu.ixrifen.eu.ewkadesktop.exceptions.KsefSendInvoiceException;
import eu.ixrifen.eu.ewkadesktop.helpers.KontekstAware;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefBatchSendResult;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import pl.akmf.ksef.sdk.client.model.ApiException;

/**
 * Batch-mode wysyłki.
 */
public interface KsefBatchSessionService extends KontekstAware {

    /**
     * Maksymalna liczba faktur w pojedynczej paczce.
     */
    int MAX_FAKTUR_W_PACZCE = 10000;

    /**
     * Sends the invoices in a batch session.
     *
     * @param onProgress optional callback receiving progress messages.
     */
    public KsefBatchSendResult sendInvoicesInBatchSession(List<FakturaDb> faktury, Kontekst kontekst, Consumer<String> onProgress) throws ApiException, JAXBException, IOException, InterruptedException, KsefSendInvoiceException;
}
