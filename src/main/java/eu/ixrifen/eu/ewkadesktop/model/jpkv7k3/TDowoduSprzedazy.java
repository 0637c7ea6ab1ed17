package eu.ixrifen.eu.ewkadesktop.model.jpkv7k3;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Typy dowodów sprzedaży: RO - raport okresowy z kas rejestrujących, WEW - dokument wewnętrzny, FP - faktura do paragonu
 *
 * <p>Java class for TDowoduSprzedazy.
 */
@XmlType(name = "TDowoduSprzedazy")
@XmlEnum
public enum TDowoduSprzedazy {

    RO, WEW, FP;

    public String value() {
        return name();
    }

    /**
     * Case-sensitive. Unknown text throws IllegalArgumentException, and null throws
     * NullPointerException.
     */
    public static TDowoduSprzedazy fromValue(String v) {
        return valueOf(v);
    }

}
