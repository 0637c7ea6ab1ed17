/*
 * Stores one key-value metadata entry tied to an invoice id. The values live in JavaFX properties
 * so views can bind to them. The no-argument constructor leaves the id at 0 and both strings null,
 * while the three-argument constructor fills all three through the setters. Getters, setters and
 * *Property accessors all work on the same property objects.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@ToString
public class FakturaMetaDb {

	/**
	 * These properties are created without a bean or name, so their getBean returns null and
	 * getName returns an empty string.
	 */
	private final IntegerProperty idFaktury = new SimpleIntegerProperty();
	private final StringProperty klucz = new SimpleStringProperty();
	private final StringProperty wartosc = new SimpleStringProperty();

	/**
	 * Null klucz or wartosc values are accepted and stored as-is; only the id is a primitive and
	 * cannot be null.
	 */
	public FakturaMetaDb(int idFaktury, String klucz, String wartosc) {
		setIdFaktury(idFaktury);
		setKlucz(klucz);
		setWartosc(wartosc);
	}

	// Gettery/Settery dla integracji z JavaFX
	public int getIdFaktury() {
		return idFaktury.get();
	}
	public void setIdFaktury(int idFaktury) {
		this.idFaktury.set(idFaktury);
	}
	public IntegerProperty idFakturyProperty() {
		return idFaktury;
	}

	public String getKlucz() {
		return klucz.get();
	}
	public void setKlucz(String klucz) {
		this.klucz.set(klucz);
	}
	public StringProperty kluczProperty() {
		return klucz;
	}

	public String getWartosc() {
		return wartosc.get();
	}
	public void setWartosc(String wartosc) {
		this.wartosc.set(wartosc);
	}
	public StringProperty wartoscProperty() {
		return wartosc;
	}

}
