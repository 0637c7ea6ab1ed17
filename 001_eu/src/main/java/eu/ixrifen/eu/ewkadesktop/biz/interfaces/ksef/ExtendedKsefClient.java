/*
 * Adds one call to the SDK's KSeF client interface for downloading an invoice together with its
 * hash metadata.
 */
package eu.ixrifen.eu.ewkadesktop.biz.interfaces.ksef;

import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefInvoiceDto;

import pl.akmf.ksef.sdk.client.interfaces.KSeFClient;
import pl.akmf.ksef.sdk.client.model.ApiException;

public interface ExtendedKsefClient extends KSeFClient {
    KsefInvoiceDto getInvoiceWithMetadata(String ksefReferenceNumber, String accessToken) throws ApiException;
}
