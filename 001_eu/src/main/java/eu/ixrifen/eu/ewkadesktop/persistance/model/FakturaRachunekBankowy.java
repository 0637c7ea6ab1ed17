/*
 * Holds bank account details as plain fields; Lombok generates accessors, no-argument and
 * all-fields constructors, and value-based equals, hashCode and toString over all five fields.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class FakturaRachunekBankowy {
    private String nrRb;
    private String swift;
    private BigInteger rachunekWlasnyBanku;
    private String nazwaBanku;
    private String opisRachunku;
}
