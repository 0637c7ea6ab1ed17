/*
 * Mutable holder, with Lombok-generated getters and setters, for one amount, date, flag,
 * description and payment form value.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FakturaZaplataCzesciowa {

	private BigDecimal kwota;

	private LocalDate data;

	private boolean platnoscInna;

	private String opisPlatnosci;

	private Integer formaPlatnosci;

}
