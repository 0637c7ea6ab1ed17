/*
 * Seven-constant XML enumeration; value and fromValue convert by exact constant name, so
 * underscored names such as KOR_ZAL are the XML text.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "TRodzajFaktury")
@XmlEnum
public enum TRodzajFaktury {

    VAT,
    KOR,
    ZAL,
    ROZ,
    UPR,
    KOR_ZAL,
    KOR_ROZ;

    public String value() {
        return name();
    }

    public static TRodzajFaktury fromValue(String v) {
        return valueOf(v);
    }

}
