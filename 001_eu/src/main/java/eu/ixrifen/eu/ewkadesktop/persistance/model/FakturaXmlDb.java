/*
 * Holds the XML content of an invoice as bytes, keyed by fakturaId, in JavaFX properties. It has
 * two independent byte slots, tresc and trescOffline. The constructor fills only tresc, so
 * trescOffline stays null until setTrescOffline is called. The id field reads 0 until it is
 * assigned.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

public class FakturaXmlDb {

	private final LongProperty id = new SimpleLongProperty(this, "id");

	private final LongProperty fakturaId = new SimpleLongProperty(this, "fakturaId");

	private final ObjectProperty<byte[]> tresc = new SimpleObjectProperty<>(this, "tresc");

	/**
	 * Separate from tresc, and no method here copies or derives one from the other.
	 */
	private final ObjectProperty<byte[]> trescOffline = new SimpleObjectProperty<>(this, "trescOffline");

	public FakturaXmlDb() {
	}

	/**
	 * id is not set here, so an object built this way reads id 0.
	 */
	public FakturaXmlDb(long fakturaId, byte[] tresc) {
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

	public byte[] getTrescOffline() {
		return trescOffline.get();
	}

	public void setTrescOffline(byte[] trescOffline) {
		this.trescOffline.set(trescOffline);
	}

	public ObjectProperty<byte[]> trescOfflineProperty() {
		return trescOffline;
	}

	@Override
	public String toString() {
		// Reports the length of tresc only, or the text null when it is unset. The trescOffline
		// field does not appear in this output.
		return "FakturaXmlDb{" + "id=" + id.get() + ", fakturaId=" + fakturaId.get() + ", tresc (rozmiar)="
				+ (tresc.get() != null ? tresc.get().length : "null") + "}";
	}
}
