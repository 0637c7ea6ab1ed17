/*
 * Holds one setting row as four JavaFX properties (id, klucz, wartosc, nipKontekstu), so each
 * value can be bound or observed. The plain getters and setters read and write through those same
 * properties.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class UstawienieDb {

    /**
     * Starts at 0 and stays 0 under either constructor until setId is called.
     */
    private final LongProperty id = new SimpleLongProperty();
    private final StringProperty klucz = new SimpleStringProperty();
    private final StringProperty wartosc = new SimpleStringProperty();
    private final StringProperty nipKontekstu = new SimpleStringProperty();

    public UstawienieDb() {
    }

    /**
     * Sets only the three text fields. id keeps its default of 0, so a caller that needs it must
     * set it separately.
     */
    public UstawienieDb(String klucz, String wartosc, String nipKontekstu) {
        setKlucz(klucz);
        setWartosc(wartosc);
        setNipKontekstu(nipKontekstu);
    }

    public long getId() {
        return id.get();
    }

    public LongProperty idProperty() {
        return id;
    }

    public void setId(long id) {
        this.id.set(id);
    }

    public String getKlucz() {
        return klucz.get();
    }

    public StringProperty kluczProperty() {
        return klucz;
    }

    public void setKlucz(String klucz) {
        this.klucz.set(klucz);
    }

    public String getWartosc() {
        return wartosc.get();
    }

    public StringProperty wartoscProperty() {
        return wartosc;
    }

    public void setWartosc(String wartosc) {
        this.wartosc.set(wartosc);
    }

    public String getNipKontekstu() {
        return nipKontekstu.get();
    }

    public StringProperty nipKontekstuProperty() {
        return nipKontekstu;
    }

    public void setNipKontekstu(String nipKontekstu) {
        this.nipKontekstu.set(nipKontekstu);
    }

    /**
     * Prints nipKontekstu under the label nip, and any unset field prints as the text null.
     */
    @Override
    public String toString() {
        return "UstawienieDb{" +
                "id=" + getId() +
                ", klucz='" + getKlucz() + '\'' +
                ", wartosc='" + getWartosc() + '\'' +
                ", nip='" + getNipKontekstu() + '\'' +
                '}';
    }
}
