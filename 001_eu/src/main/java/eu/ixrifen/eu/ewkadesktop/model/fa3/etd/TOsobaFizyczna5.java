/*
 * Binds a natural-person record made of an OsobaFizyczna element of type
 * TIdentyfikatorOsobyFizycznej, followed by an AdresZamieszkania element. That address extends
 * TAdres1 with a rodzajAdresu attribute. JAXB accesses the fields directly, so code in the
 * accessors is skipped during marshalling and unmarshalling.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TOsobaFizyczna5", propOrder = { "osobaFizyczna", "adresZamieszkania" })
public class TOsobaFizyczna5 implements Serializable {

	// The ID is fixed at 1L so that Java serialization matches instances by this value. It has no
	// effect on XML binding.
	private final static long serialVersionUID = 1L;

	@XmlElement(name = "OsobaFizyczna", required = true)
	protected TIdentyfikatorOsobyFizycznej osobaFizyczna;

	@XmlElement(name = "AdresZamieszkania", required = true)
	protected TOsobaFizyczna5.AdresZamieszkania adresZamieszkania;

	public TIdentyfikatorOsobyFizycznej getOsobaFizyczna() {
		return osobaFizyczna;
	}

	public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej value) {
		this.osobaFizyczna = value;
	}

	public TOsobaFizyczna5.AdresZamieszkania getAdresZamieszkania() {
		return adresZamieszkania;
	}

	public void setAdresZamieszkania(TOsobaFizyczna5.AdresZamieszkania value) {
		this.adresZamieszkania = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class AdresZamieszkania extends TAdres1 implements Serializable {

		private final static long serialVersionUID = 1L;

		@XmlAttribute(name = "rodzajAdresu", required = true)
		protected String rodzajAdresu;

		public String getRodzajAdresu() {
			// Null yields "RAD" only for callers of this getter. JAXB still sees null in the field
			// and omits the attribute.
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
