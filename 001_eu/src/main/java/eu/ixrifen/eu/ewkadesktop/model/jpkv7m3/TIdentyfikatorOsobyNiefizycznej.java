package eu.ixrifen.eu.ewkadesktop.model.jpkv7m3;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * Zawiera identyfikator osoby niefizycznej
 * 
 * <p>
 * Java class for TIdentyfikatorOsobyNiefizycznej complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TIdentyfikatorOsobyNiefizycznej", propOrder = { "nip", "pelnaNazwa" })
@XmlSeeAlso({ TPodmiotDowolnyBezAdresu.OsobaNiefizyczna.class })
public class TIdentyfikatorOsobyNiefizycznej implements Serializable {

	// Bump this if the field layout changes, since the class is Serializable and older serialized
	// forms would otherwise load against a different shape.
	private static final long serialVersionUID = 1L;
	@XmlElement(name = "NIP", required = true)
	protected String nip;
	// CollapsedStringAdapter trims the name and folds inner whitespace runs into single spaces on
	// read, so "  A   B " comes back as "A B".
	@XmlElement(name = "PelnaNazwa", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String pelnaNazwa;

	/**
	 * Gets the value of the nip property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getNIP() {
		// May be null on a freshly built object, although the schema marks NIP as required;
		// nothing here checks it.
		return nip;
	}

	/**
	 * Sets the value of the nip property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setNIP(String value) {
		this.nip = value;
	}

	/**
	 * Pełna nazwa podmiotu
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPelnaNazwa() {
		return pelnaNazwa;
	}

	/**
	 * Pełna nazwa podmiotu
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPelnaNazwa(String value) {
		this.pelnaNazwa = value;
	}

}
