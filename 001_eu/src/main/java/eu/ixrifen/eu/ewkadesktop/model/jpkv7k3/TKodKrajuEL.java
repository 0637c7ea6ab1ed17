/*
 * Single-constant enum whose XML text is the constant's own name.
 */
package eu.ixrifen.eu.ewkadesktop.model.jpkv7k3;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "TKodKrajuEL")
@XmlEnum
public enum TKodKrajuEL {

    EL;

    public String value() {
        return name();
    }

    /**
     * valueOf throws IllegalArgumentException for other text and NullPointerException for null.
     */
    public static TKodKrajuEL fromValue(String v) {
        return valueOf(v);
    }
}
