/*
 * Holds the same five fields as FakturaRachunekBankowy but only with Lombok getters and setters,
 * so equality is by identity.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigInteger;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FakturaRachunekFaktora {
    private String nrRb;
    private String swift;
    private BigInteger rachunekWlasnyBanku;
    private String nazwaBanku;
    private String opisRachunku;
}
