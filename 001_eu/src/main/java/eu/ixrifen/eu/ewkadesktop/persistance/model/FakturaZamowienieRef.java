/*
 * Lombok bean pairing an order number with its date.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FakturaZamowienieRef {
	private String numerZamowienia;
	private LocalDate dataZamowienia;
}
