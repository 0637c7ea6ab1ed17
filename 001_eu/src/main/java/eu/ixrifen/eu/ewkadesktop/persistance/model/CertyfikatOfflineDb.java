/*
 * Mutable certificate record for one context NIP, holding the Base64 DER certificate and private
 * key, the state of its request to KSeF, and its validity window and revocation flag. Lombok
 * generates getters, setters and a toString that leaves out both DER strings.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CertyfikatOfflineDb {

	private long id;
	private String kontekstNip;
	private String numerSeryjny;
	private String nazwa;
	private Algorytm algorytm;

	/* DER w Base64 (RSA lub ECDSA – w zależności od algorytmu) */
	@ToString.Exclude
	private String certyfikatDer;
	/**
	 * Kept out of toString so that logging the object never prints the private key material.
	 */
	@ToString.Exclude
	private String kluczPrywatnyDer;

	/* Workflow wniosku do KSeF */
	private String nrRefWniosku;
	private StatusWniosku statusWniosku;
	private String przyczynaOdrzucenia;

	private LocalDateTime waznyOd;
	private LocalDateTime waznyDo;
	private boolean uniewazniony;
	private LocalDateTime dataUtworzenia;

	public enum Algorytm {RSA, ECDSA}

	public enum StatusWniosku {OCZEKUJE, WYSTAWIONY, ODRZUCONY}
}
