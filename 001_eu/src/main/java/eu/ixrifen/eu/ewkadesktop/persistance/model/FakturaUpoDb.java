/*
 * Holds the raw bytes of a document linked to an invoice by fakturaId, using JavaFX properties so
 * the values can be bound or observed. Callers use the two-argument constructor when saving new
 * content, and id stays 0 until setId is called after the insert.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

public class FakturaUpoDb {

	private final LongProperty id = new SimpleLongProperty(this, "id");

	private final LongProperty fakturaId = new SimpleLongProperty(this, "fakturaId");

	/**
	 * The byte array is held as given by the property, so a caller that changes the array later
	 * also changes what this object holds.
	 */
	private final ObjectProperty<byte[]> tresc = new SimpleObjectProperty<>(this, "tresc");

	public FakturaUpoDb() {
	}

	public FakturaUpoDb(long fakturaId, byte[] tresc) {
		this.fakturaId.set(fakturaId);
		this.tresc.set(tresc);
	}

	public long getId() {
		return id.get();
	}

	public void setId(long id) {
		this.id.set(id);
	}

	public LongProperty idProperty() {
		return id;
	}

	public long getFakturaId() {
		return fakturaId.get();
	}

	public void setFakturaId(long fakturaId) {
		this.fakturaId.set(fakturaId);
	}

	public LongProperty fakturaIdProperty() {
		return fakturaId;
	}

	public byte[] getTresc() {
		return tresc.get();
	}

	public void setTresc(byte[] tresc) {
		this.tresc.set(tresc);
	}

	public ObjectProperty<byte[]> trescProperty() {
		return tresc;
	}

	@Override
	public String toString() {
		// Prints the content length instead of the bytes themselves, or the text null when no
		// content is set, so logging a large document stays short.
		return "FakturaUpoDb{" + "id=" + id.get() + ", fakturaId=" + fakturaId.get() + ", tresc (rozmiar)="
				+ (tresc.get() != null ? tresc.get().length : "null") + "}";
	}
}
