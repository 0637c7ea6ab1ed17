/*
 * Maps the one form symbol, JPK_VAT, between XML and Java, using the constant's own name as its
 * text.
 */
package eu.ixrifen.eu.ewkadesktop.model.jpkv7m3;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Symbol wzoru formularza
 *
 * <p>Java class for TKodFormularza.
 */
@XmlType(name = "TKodFormularza")
@XmlEnum
public enum TKodFormularza {

    JPK_VAT;

    public String value() {
        return name();
    }

    /**
     * Relies on valueOf, so any other string, even in different case, throws
     * IllegalArgumentException.
     */
    public static TKodFormularza fromValue(String v) {
        return valueOf(v);
    }

}
