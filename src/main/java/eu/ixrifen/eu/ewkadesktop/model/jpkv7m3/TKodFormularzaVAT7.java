/*
 * Binds the form symbol VAT-7 to a Java constant whose name differs from its XML text.
 */
package eu.ixrifen.eu.ewkadesktop.model.jpkv7m3;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Symbol wzoru formularza deklaracji
 *
 * <p>Java class for TKodFormularzaVAT7.
 */
@XmlType(name = "TKodFormularzaVAT7")
@XmlEnum
public enum TKodFormularzaVAT7 {

    /**
     * A hyphen cannot appear in a Java name, so the XML text is kept as a separate string.
     */
    @XmlEnumValue("VAT-7")
    VAT_7("VAT-7");
    private final String value;

    TKodFormularzaVAT7(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static TKodFormularzaVAT7 fromValue(String v) {
        for (TKodFormularzaVAT7 c: TKodFormularzaVAT7.values()) {
            // Only the exact text matches: "VAT-7" returns VAT_7, while "VAT_7" or null falls
            // through to the throw.
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
