/*
 * Holds a decimal kwota and a text powod as JavaFX properties, so any bound control or listener is
 * notified when either value is set. No checks are made on the stored values.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FakturaOdliczenie {

    /**
     * Null until setKwota is called or a binding writes it; no sign or scale rule is enforced.
     */
    private final ObjectProperty<BigDecimal> kwota = new SimpleObjectProperty<>(this, "kwota");
    private final StringProperty powod = new SimpleStringProperty(this, "powod");

    public BigDecimal getKwota() { return kwota.get(); }
    public void setKwota(BigDecimal kwota) {
        this.kwota.set(kwota);
    }
    public ObjectProperty<BigDecimal> kwotaProperty() {
        return kwota;
    }

    public String getPowod() { return powod.get(); }
    public void setPowod(String powod) {
        this.powod.set(powod);
    }
    public StringProperty powodProperty() {
        return powod;
    }
}
