/*
 * Holds a decimal kwota and a text powod as JavaFX observable properties, so bound controls and
 * listeners see each set call. The getters and setters only read and write those two properties.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FakturaObciazenie {

    /**
     * Starts as null because no initial value is given, so callers of getKwota must allow for an
     * absent amount.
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
