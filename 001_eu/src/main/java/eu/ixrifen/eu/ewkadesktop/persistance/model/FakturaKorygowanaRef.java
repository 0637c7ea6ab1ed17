/*
 * Mutable reference to a corrected invoice: its number, issue date, KSeF number, and a flag
 * marking an invoice corrected outside KSeF.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FakturaKorygowanaRef {
	private String numerFaktury;
	private LocalDate dataWystawienia;
	private String numerKsef;
	private boolean korygowanaPozaKsef;
}
