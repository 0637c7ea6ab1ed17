/*
 * Maps the single allowed form code between its XML text and a Java constant.
 */
package eu.ixrifen.eu.ewkadesktop.model.jpkv7k3;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "TKodFormularzaVATK")
@XmlEnum
public enum TKodFormularzaVATK {

    @XmlEnumValue("VAT-7K")
    VAT_7_K("VAT-7K");
    private final String value;

    TKodFormularzaVATK(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches exactly and case-sensitively, so "VAT-7K" returns VAT_7_K, while "vat-7k" or null
     * throws IllegalArgumentException.
     */
    public static TKodFormularzaVATK fromValue(String v) {
        for (TKodFormularzaVATK c : TKodFormularzaVATK.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
