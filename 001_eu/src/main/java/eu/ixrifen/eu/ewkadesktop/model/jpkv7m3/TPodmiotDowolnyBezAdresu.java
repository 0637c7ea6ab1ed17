package eu.ixrifen.eu.ewkadesktop.model.jpkv7m3;

import eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.etd.TIdentyfikatorOsobyFizycznej2;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * Zawiera podmiot bez adresu
 * 
 * <p>
 * Java class for TPodmiotDowolnyBezAdresu complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiotDowolnyBezAdresu", propOrder = { "osobaNiefizyczna", "osobaFizyczna" })
@XmlSeeAlso({ JPK.Podmiot1.class })
public class TPodmiotDowolnyBezAdresu implements Serializable {

	private static final long serialVersionUID = 1L;
	// Both person variants are optional here; the code does not stop a caller from setting both or
	// neither.
	@XmlElement(name = "OsobaNiefizyczna")
	protected TPodmiotDowolnyBezAdresu.OsobaNiefizyczna osobaNiefizyczna;
	@XmlElement(name = "OsobaFizyczna")
	protected TPodmiotDowolnyBezAdresu.OsobaFizyczna osobaFizyczna;

	/**
	 * Gets the value of the osobaNiefizyczna property.
	 * 
	 * @return possible object is
	 *         {@link TPodmiotDowolnyBezAdresu.OsobaNiefizyczna }
	 * 
	 */
	public TPodmiotDowolnyBezAdresu.OsobaNiefizyczna getOsobaNiefizyczna() {
		return osobaNiefizyczna;
	}

	/**
	 * Sets the value of the osobaNiefizyczna property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link TPodmiotDowolnyBezAdresu.OsobaNiefizyczna }
	 * 
	 */
	public void setOsobaNiefizyczna(TPodmiotDowolnyBezAdresu.OsobaNiefizyczna value) {
		this.osobaNiefizyczna = value;
	}

	/**
	 * Gets the value of the osobaFizyczna property.
	 * 
	 * @return possible object is {@link TPodmiotDowolnyBezAdresu.OsobaFizyczna }
	 * 
	 */
	public TPodmiotDowolnyBezAdresu.OsobaFizyczna getOsobaFizyczna() {
		return osobaFizyczna;
	}

	/**
	 * Sets the value of the osobaFizyczna property.
	 * 
	 * @param value
	 *            allowed object is {@link TPodmiotDowolnyBezAdresu.OsobaFizyczna }
	 * 
	 */
	public void setOsobaFizyczna(TPodmiotDowolnyBezAdresu.OsobaFizyczna value) {
		this.osobaFizyczna = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "email", "telefon" })
	public static class OsobaFizyczna extends TIdentyfikatorOsobyFizycznej2 implements Serializable {

		// Email and Telefon follow the inherited identifier fields in the output, because JAXB
		// writes superclass properties first.
		private static final long serialVersionUID = 1L;
		// The token schema type plus the collapsing adapter strip surrounding whitespace and fold
		// inner runs, so " a@b  c " is read as "a@b c".
		@XmlElement(name = "Email", required = true)
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String email;
		// Telefon is optional and is left out of the output when null.
		@XmlElement(name = "Telefon")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		protected String telefon;

		/**
		 * E-mail podmiotu
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getEmail() {
			return email;
		}

		/**
		 * E-mail podmiotu
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setEmail(String value) {
			this.email = value;
		}

		/**
		 * Telefon podmiotu
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getTelefon() {
			return telefon;
		}

		/**
		 * Telefon podmiotu
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setTelefon(String value) {
			this.telefon = value;
		}

	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "email", "telefon" })
	public static class OsobaNiefizyczna extends TIdentyfikatorOsobyNiefizycznej implements Serializable {

		// This repeats the email and phone fields of the physical-person variant; changes to one
		// should be mirrored in the other to keep the two forms consistent.
		private static final long serialVersionUID = 1L;
		// Required by the schema yet not enforced here; a null email is just omitted on output.
		@XmlElement(name = "Email", required = true)
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String email;
		@XmlElement(name = "Telefon")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		protected String telefon;

		/**
		 * E-mail podmiotu
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getEmail() {
			return email;
		}

		/**
		 * E-mail podmiotu
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setEmail(String value) {
			this.email = value;
		}

		/**
		 * Telefon podmiotu
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getTelefon() {
			return telefon;
		}

		/**
		 * Telefon podmiotu
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setTelefon(String value) {
			this.telefon = value;
		}

	}

}
