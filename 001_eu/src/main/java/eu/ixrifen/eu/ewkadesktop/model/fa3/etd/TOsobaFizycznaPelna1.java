/*
 * Binds a full natural-person record that pairs a TIdentyfikatorOsobyFizycznejPelny identifier
 * with an AdresZamieszkania element. Here the address extends TAdres1 and carries a rodzajAdresu
 * attribute. JAXB reads and writes the fields directly, and propOrder fixes their element
 * sequence.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TOsobaFizycznaPelna1", propOrder = { "osobaFizyczna", "adresZamieszkania" })
public class TOsobaFizycznaPelna1 implements Serializable {

	private final static long serialVersionUID = 1L;

	@XmlElement(name = "OsobaFizyczna", required = true)
	protected TIdentyfikatorOsobyFizycznejPelny osobaFizyczna;

	// Every name in propOrder must match a mapped field. If this field is renamed without updating
	// that list, JAXB context creation fails.
	@XmlElement(name = "AdresZamieszkania", required = true)
	protected TOsobaFizycznaPelna1.AdresZamieszkania adresZamieszkania;

	public TIdentyfikatorOsobyFizycznejPelny getOsobaFizyczna() {
		return osobaFizyczna;
	}

	public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznejPelny value) {
		this.osobaFizyczna = value;
	}

	public TOsobaFizycznaPelna1.AdresZamieszkania getAdresZamieszkania() {
		return adresZamieszkania;
	}

	public void setAdresZamieszkania(TOsobaFizycznaPelna1.AdresZamieszkania value) {
		this.adresZamieszkania = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class AdresZamieszkania extends TAdres1 implements Serializable {

		private final static long serialVersionUID = 1L;

		@XmlAttribute(name = "rodzajAdresu", required = true)
		protected String rodzajAdresu;

		public String getRodzajAdresu() {
			// The "RAD" default applies only through this getter. Marshalling reads the null field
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
