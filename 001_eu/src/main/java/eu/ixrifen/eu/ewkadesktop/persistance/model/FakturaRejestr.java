/*
 * Stores an invoice's register data (full name, KRS, REGON, BDO), tied to an invoice by fakturaId
 * and scoped by kontekstNip. Every value lives in a JavaFX property, and each one has a getter, a
 * setter and a property accessor. This lets UI controls bind to the property directly, while plain
 * code uses the getters and setters. Each property is created with this bean and a name matching
 * its accessor.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FakturaRejestr {
	/**
	 * SimpleLongProperty starts at 0, so id and fakturaId read as 0 until they are set, for
	 * example before a database insert assigns the id.
	 */
	private final LongProperty id = new SimpleLongProperty(this, "id");
	private final LongProperty fakturaId = new SimpleLongProperty(this, "fakturaId");
	private final StringProperty kontekstNip = new SimpleStringProperty(this, "kontekstNip");

	/**
	 * The string properties start as null, and the getters return null for any value never set.
	 */
	private final StringProperty pelnaNazwa = new SimpleStringProperty(this, "pelnaNazwa");
	private final StringProperty krs = new SimpleStringProperty(this, "krs");
	private final StringProperty regon = new SimpleStringProperty(this, "regon");
	private final StringProperty bdo = new SimpleStringProperty(this, "bdo");

	/**
	 * Empty constructor so the object can be created first and filled through the setters, for
	 * example row by row from a query result.
	 */
	public FakturaRejestr() {
	}

	public long getId() {
		return this.id.get();
	}

	public void setId(long id) {
		this.id.set(id);
	}

	public LongProperty idProperty() {
		return this.id;
	}

	public long getFakturaId() {
		return this.fakturaId.get();
	}

	public void setFakturaId(long fakturaId) {
		this.fakturaId.set(fakturaId);
	}

	public LongProperty fakturaIdProperty() {
		return this.fakturaId;
	}

	public String getKontekstNip() {
		return this.kontekstNip.get();
	}

	public void setKontekstNip(String kontekstNip) {
		this.kontekstNip.set(kontekstNip);
	}

	/**
	 * Returns the live property and not a copy, so a listener or binding attached here sees every
	 * later setKontekstNip call.
	 */
	public StringProperty kontekstNipProperty() {
		return this.kontekstNip;
	}

	public String getPelnaNazwa() {
		return this.pelnaNazwa.get();
	}

	public void setPelnaNazwa(String pelnaNazwa) {
		this.pelnaNazwa.set(pelnaNazwa);
	}

	public StringProperty pelnaNazwaProperty() {
		return this.pelnaNazwa;
	}

	public String getKrs() {
		return this.krs.get();
	}

	public void setKrs(String krs) {
		this.krs.set(krs);
	}

	public StringProperty krsProperty() {
		return this.krs;
	}

	public String getRegon() {
		return this.regon.get();
	}

	public void setRegon(String regon) {
		this.regon.set(regon);
	}

	public StringProperty regonProperty() {
		return this.regon;
	}

	public String getBdo() {
		return this.bdo.get();
	}

	public void setBdo(String bdo) {
		this.bdo.set(bdo);
	}

	public StringProperty bdoProperty() {
		return this.bdo;
	}
}
