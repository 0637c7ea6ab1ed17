/*
 * Mutable Lombok data class for one stored row, with generated accessors, equals, hashCode and
 * toString over all fields. Every field is a wrapper or object type, so the no-argument
 * constructor leaves each one null until it is set.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class JpkZakupWierszDb {

	private Long id;

	private Long jpkId;

	private Integer lpZakupu;

	private String kodKrajuNadaniaTin;

	private String nrDostawcy;

	private String nazwaDostawcy;

	private String dowodZakupu;

	private LocalDate dataZakupu;

	private LocalDate dataWplywu;

	private String dokumentZakupu;

	private Integer imp;

	private BigDecimal k40;

	private BigDecimal k41;

	private BigDecimal k42;

	private BigDecimal k43;

	private BigDecimal k44;

	private BigDecimal k45;

	private BigDecimal k46;

	private BigDecimal k47;

	private BigDecimal zakupVatMarza;
}
