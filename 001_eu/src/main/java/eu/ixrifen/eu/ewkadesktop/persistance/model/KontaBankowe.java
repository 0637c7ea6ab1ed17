/*
 * Holds one bank account as JavaFX properties so UI controls can bind to each field, while plain
 * getters and setters read and write those same property objects. Only setSwift changes its input
 * before storing it; every other setter stores the value as given. toString builds the display
 * label from the alias and account number.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.util.Locale;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class KontaBankowe {

	/**
	 * Has no initial value, so a new instance reports id 0.
	 */
	private final IntegerProperty id = new SimpleIntegerProperty(this, "id");

	/**
	 * Unlike the other text fields it has no default, so it stays null until set.
	 */
	private final StringProperty kontekstNip = new SimpleStringProperty(this, "kontekstNip");

	/**
	 * These text properties default to an empty string, so a new account returns "" rather than
	 * null from their getters.
	 */
	private final StringProperty numerKonta = new SimpleStringProperty(this, "numerKonta", "");

	private final StringProperty bank = new SimpleStringProperty(this, "bank", "");

	private final StringProperty swift = new SimpleStringProperty(this, "swift", "");

	private final StringProperty alias = new SimpleStringProperty(this, "alias", "");

	/**
	 * A new account starts in PLN, and domyslne starts false.
	 */
	private final StringProperty waluta = new SimpleStringProperty(this, "waluta", "PLN");

	private final BooleanProperty domyslne = new SimpleBooleanProperty(this, "domyslne", false);

	public int getId() {
		return id.get();
	}

	public void setId(int id) {
		this.id.set(id);
	}

	public IntegerProperty idProperty() {
		return id;
	}

	public String getKontekstNip() {
		return kontekstNip.get();
	}

	public void setKontekstNip(String kontekstNip) {
		this.kontekstNip.set(kontekstNip);
	}

	public StringProperty kontekstNipProperty() {
		return kontekstNip;
	}

	public String getNumerKonta() {
		return numerKonta.get();
	}

	public void setNumerKonta(String numerKonta) {
		this.numerKonta.set(numerKonta);
	}

	public StringProperty numerKontaProperty() {
		return numerKonta;
	}

	public String getBank() {
		return bank.get();
	}

	public void setBank(String bank) {
		this.bank.set(bank);
	}

	public StringProperty bankProperty() {
		return bank;
	}

	public String getSwift() {
		return swift.get();
	}

	public void setSwift(String swift) {
		// Normalizes before storing; writing through swiftProperty() directly skips this step.
		this.swift.set(normalizeSwift(swift));
	}

	public StringProperty swiftProperty() {
		return swift;
	}

	public String getAlias() {
		return alias.get();
	}

	public void setAlias(String alias) {
		this.alias.set(alias);
	}

	public StringProperty aliasProperty() {
		return alias;
	}

	public String getWaluta() {
		return waluta.get();
	}

	public void setWaluta(String waluta) {
		this.waluta.set(waluta);
	}

	public StringProperty walutaProperty() {
		return waluta;
	}

	public boolean isDomyslne() {
		return domyslne.get();
	}

	public void setDomyslne(boolean domyslne) {
		this.domyslne.set(domyslne);
	}

	public BooleanProperty domyslneProperty() {
		return domyslne;
	}

	// Strips all whitespace and upper-cases the code.
	private String normalizeSwift(String swift) {
		// Null passes through so the code can be cleared; " ab 12 cd " becomes "AB12CD".
		if (swift == null) {
			return null;
		}
		// Locale.ROOT keeps upper-casing independent of the default locale, whose rules (such as
		// Turkish dotted i) could change letters.
		return swift.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
	}

	@Override
	public String toString() {
		// With alias "Main" and number "123" this yields "Main (123)"; a null alias prints as
		// "null".
		return "%s (%s)".formatted(getAlias(), getNumerKonta());
	}
}
