/*
 * Thirteen-constant XML enumeration; JAXB reads and writes each constant by its exact name, and
 * value() returns that same name.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "TGTU")
@XmlEnum
public enum TGTU {
    GTU_01,
    GTU_02,
    GTU_03,
    GTU_04,
    GTU_05,
    GTU_06,
    GTU_07,
    GTU_08,
    GTU_09,
    GTU_10,
    GTU_11,
    GTU_12,
    GTU_13;

    public String value() {
        return name();
    }

    /**
     * Delegates to valueOf, so unknown text throws IllegalArgumentException and null throws
     * NullPointerException.
     */
    public static TGTU fromValue(String v) {
        return valueOf(v);
    }

}
