/*
 * Eight-constant XML enumeration; value() returns the constant name and fromValue looks the name
 * up with valueOf.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "TOznaczenieProcedury")
@XmlEnum
public enum TOznaczenieProcedury {
    WSTO_EE,
    IED,
    TT_D,
    I_42,
    I_63,
    B_SPV,
    B_SPV_DOSTAWA,
    B_MPV_PROWIZJA;

    public String value() {
        return name();
    }

    /**
     * Text not spelled exactly as a constant throws IllegalArgumentException, and null throws
     * NullPointerException.
     */
    public static TOznaczenieProcedury fromValue(String v) {
        return valueOf(v);
    }

}
