/*
 * Holds a count together with three NIP values. Lombok supplies the getters and the all-argument
 * constructor.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class KontekstDiagnosticRow {
    private final String kontekstNip;
    private final String sprzedawcaNip;
    private final String nabywcaNip;
    private final long count;
}
