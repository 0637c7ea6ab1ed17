package eu.ixrifen.eu.ewkadesktop.model.jpkv7m3;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Dopuszczony przedrostek EL dla Grecji
 * 
 * <p>
 * Java class for TKodKrajuEL.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="TKodKrajuEL"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="EL"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "TKodKrajuEL")
@XmlEnum
public enum TKodKrajuEL {

	EL;

	public String value() {
		// The XML text equals the constant name, so renaming EL would change what is written and
		// read.
		return name();
	}

	public static TKodKrajuEL fromValue(String v) {
		// valueOf throws IllegalArgumentException for any string other than "EL" and
		// NullPointerException for null.
		return valueOf(v);
	}

}
