/*
 * Immutable pair of strings; Lombok's constructor takes numerFaktury then rodzajFaktury, following
 * field order.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class InvoiceNumberRow {

    private final String numerFaktury;

    private final String rodzajFaktury;
}
