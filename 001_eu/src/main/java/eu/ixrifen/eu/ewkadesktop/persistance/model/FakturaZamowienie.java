/*
 * Lombok bean holding an order total and its rows.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FakturaZamowienie {
	private BigDecimal wartoscZamowienia;
	/**
	 * Starts as an empty list, so rows can be added without a null check.
	 */
	private List<FakturaZamowienieWiersz> wiersze = new ArrayList<>();
}
