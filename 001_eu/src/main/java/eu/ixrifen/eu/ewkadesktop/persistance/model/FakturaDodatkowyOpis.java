/*
 * Holds one additional description row of an invoice: a key, a value and a row number. Each is
 * kept in a JavaFX property so that tables and bindings react to changes. The plain getters and
 * setters read and write the same property objects that the *Property methods return, so edits
 * made through either path are seen by listeners.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FakturaDodatkowyOpis {

	/**
	 * Passing this and a name lets listeners find the owning bean and property name through
	 * getBean and getName.
	 */
	private final StringProperty klucz = new SimpleStringProperty(this, "klucz");
	private final StringProperty wartosc = new SimpleStringProperty(this, "wartosc");
	/**
	 * The row number is 0 until it is set.
	 */
	private final IntegerProperty nrWiersza = new SimpleIntegerProperty(this, "nrWiersza", 0);

	public String getKlucz() {
		return klucz.get();
	}
	public void setKlucz(String v) {
		klucz.set(v);
	}
	public StringProperty kluczProperty() {
		return klucz;
	}

	public String getWartosc() {
		return wartosc.get();
	}
	public void setWartosc(String v) {
		wartosc.set(v);
	}
	public StringProperty wartoscProperty() {
		return wartosc;
	}

	public int getNrWiersza() {
		return nrWiersza.get();
	}
	public void setNrWiersza(int v) {
		nrWiersza.set(v);
	}
	public IntegerProperty nrWierszaProperty() {
		return nrWiersza;
	}
}
