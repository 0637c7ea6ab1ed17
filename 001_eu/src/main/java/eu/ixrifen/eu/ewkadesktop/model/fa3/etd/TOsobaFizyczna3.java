/*
 * Holds a natural-person record for JAXB XML binding: an OsobaFizyczna element of type
 * TIdentyfikatorOsobyFizycznej1, then an AdresZamieszkania element. The address is built on
 * TAdres1 and adds a rodzajAdresu attribute. JAXB reads and writes the two protected fields
 * directly, in propOrder sequence. The getters and setters are used only by application code.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TOsobaFizyczna3", propOrder = { "osobaFizyczna", "adresZamieszkania" })
public class TOsobaFizyczna3 implements Serializable {

	private final static long serialVersionUID = 1L;

	@XmlElement(name = "OsobaFizyczna", required = true)
	protected TIdentyfikatorOsobyFizycznej1 osobaFizyczna;

	@XmlElement(name = "AdresZamieszkania", required = true)
	protected TOsobaFizyczna3.AdresZamieszkania adresZamieszkania;

	public TIdentyfikatorOsobyFizycznej1 getOsobaFizyczna() {
		return osobaFizyczna;
	}

	public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej1 value) {
		this.osobaFizyczna = value;
	}

	public TOsobaFizyczna3.AdresZamieszkania getAdresZamieszkania() {
		return adresZamieszkania;
	}

	public void setAdresZamieszkania(TOsobaFizyczna3.AdresZamieszkania value) {
		this.adresZamieszkania = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class AdresZamieszkania extends TAdres1 implements Serializable {

		private final static long serialVersionUID = 1L;

		@XmlAttribute(name = "rodzajAdresu", required = true)
		protected String rodzajAdresu;

		public String getRodzajAdresu() {
			// The "RAD" fallback exists only in this getter. JAXB reads the field itself, so a
			// null value is not written out as "RAD" during marshalling, and the attribute is left
			// out instead.
			if (rodzajAdresu == null) {
				return "RAD";
			} else {
				return rodzajAdresu;
			}
		}

		public void setRodzajAdresu(String value) {
			this.rodzajAdresu = value;
		}

	}

}
