/*
 * Plain Lombok bean describing one term: a date, a flag marking the main term, a quantity with its
 * unit, and a starting event.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigInteger;
import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FakturaTerminOpis {
	private LocalDate termin;
	private boolean terminGlowny;
	private BigInteger ilosc;
	private String jednostka;
	private String zdarzeniePoczatkowe;
}
