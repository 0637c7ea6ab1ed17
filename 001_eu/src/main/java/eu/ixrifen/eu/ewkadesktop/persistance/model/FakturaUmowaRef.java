/*
 * Plain Lombok bean pairing a contract number with its date.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FakturaUmowaRef {
	private String nrUmowy;
	private LocalDate dataUmowy;
}
