package eu.ixrifen.eu.ewkadesktop.model.jpkv7m3;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Typy dowodów zakupu: MK - metoda kasowa, VAT_RR - faktura VAT RR, WEW - dokument wewnętrzny
 *
 * <p>Java class for TDowoduZakupu.
 */
@XmlType(name = "TDowoduZakupu")
@XmlEnum
public enum TDowoduZakupu {

    MK, VAT_RR, WEW;

    public String value() {
        return name();
    }

    /**
     * valueOf throws IllegalArgumentException for an unknown code and NullPointerException for
     * null.
     */
    public static TDowoduZakupu fromValue(String v) {
        return valueOf(v);
    }

}
