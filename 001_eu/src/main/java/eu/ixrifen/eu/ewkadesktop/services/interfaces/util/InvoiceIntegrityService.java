/*
 * Contract for computing a checksum string from one invoice.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.util;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

public interface InvoiceIntegrityService {
    String calculateChecksum(FakturaDb faktura);
}
