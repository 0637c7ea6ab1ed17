/*
 * Lombok bean for one order row, holding quantities, prices and amounts as exact decimals.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;
import java.math.BigInteger;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FakturaZamowienieWiersz {
	private BigInteger nrWiersza;
	private String uuId;
	private String nazwa;
	private String indeks;
	private String gtin;
	private String pkWiU;
	private String cn;
	private String pkob;
	private String jednostkaMiary;
	private BigDecimal ilosc;
	private BigDecimal cenaNetto;
	private BigDecimal wartoscNetto;
	private BigDecimal kwotaVat;
	private String stawkaVat;
	/**
	 * Lombok bean fields start with defaults. The boolean fields start as false, and the other
	 * fields start as null until they are set.
	 */
	private BigDecimal stawkaVatXII;
	private boolean zalacznik15;
	private String kodGtu;
	private String procedura;
	private BigDecimal kwotaAkcyzy;
	private boolean stanPrzed;
}
