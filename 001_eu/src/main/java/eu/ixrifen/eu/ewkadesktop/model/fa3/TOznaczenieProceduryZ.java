/*
 * Same XML enumeration pattern as TOznaczenieProcedury but without I_42 and I_63, so fromValue
 * rejects those two names with IllegalArgumentException.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "TOznaczenieProceduryZ")
@XmlEnum
public enum TOznaczenieProceduryZ {
    WSTO_EE,
    IED,
    TT_D,
    B_SPV,
    B_SPV_DOSTAWA,
    B_MPV_PROWIZJA;

    public String value() {
        return name();
    }

    public static TOznaczenieProceduryZ fromValue(String v) {
        return valueOf(v);
    }

}
