/*
 * Declares sending invoices to KSeF for the current context. It covers one invoice or a list sent
 * online, a technical correction of an offline invoice, and a general list send that reports
 * String progress messages. resolveUnconfirmedStatus rechecks an invoice whose status was never
 * confirmed and returns it. The long throws lists pass authentication, XML, cryptographic, I/O and
 * interruption failures straight to the caller.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef;

import eu.ixrifen.eu.ewkadesktop.exceptions.KsefSendInvoiceException;
import eu.ixrifen.eu.ewkadesktop.helpers.KontekstAware;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefBatchSendResult;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.function.Consumer;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCSException;

import pl.akmf.ksef.sdk.client.model.ApiException;

public interface KsefSendInvoiceService extends KontekstAware {

    public void sendOnlineInvoice(FakturaDb faktura) throws ApiException, JAXBException, CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, IOException, OperatorCreationException, PKCSException, InterruptedException, KsefSendInvoiceException;

    /**
     * Even online list sending reports its outcome as a KsefBatchSendResult.
     */
    public KsefBatchSendResult sendOnlineInvoices(List<FakturaDb> faktury) throws ApiException, JAXBException, CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, IOException, OperatorCreationException, PKCSException, InterruptedException, KsefSendInvoiceException;

    /**
     * The second argument is the KSeF number of the invoice that this correction replaces.
     */
    public void sendOfflineTechnicalCorrection(FakturaDb faktura, String ksefNumberInvoiceToBeCorrected) throws ApiException, JAXBException, CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, IOException, OperatorCreationException, PKCSException, InterruptedException, KsefSendInvoiceException;

    /**
     * The onProgress consumer receives human-readable progress messages while the list is sent.
     * PROG_SESJI_WSADOWEJ, declared below as 50, is the batch-session threshold.
     */
    public KsefBatchSendResult sendInvoices(List<FakturaDb> faktury, Consumer<String> onProgress) throws ApiException, JAXBException, CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, IOException, OperatorCreationException, PKCSException, InterruptedException, KsefSendInvoiceException;

    /**
     * Próg liczby faktur dla sesji wsadowej.
     */
    int PROG_SESJI_WSADOWEJ = 50;

    /**
     * Checks KSeF for the current status of an invoice whose status has not been
     * confirmed and returns the invoice.
     */
    FakturaDb resolveUnconfirmedStatus(FakturaDb faktura) throws ApiException, KsefSendInvoiceException, InterruptedException;
}
