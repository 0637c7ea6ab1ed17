/*
 * Binds the full natural-person record: an OsobaFizyczna element of type
 * TIdentyfikatorOsobyFizycznejPelny, then an AdresZamieszkania element. Unlike the numbered
 * variants that use TAdres1, this address extends TAdres, and it adds a rodzajAdresu attribute.
 * JAXB maps the protected fields directly, in propOrder sequence.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TOsobaFizycznaPelna", propOrder = { "osobaFizyczna", "adresZamieszkania" })
public class TOsobaFizycznaPelna implements Serializable {

	private final static long serialVersionUID = 1L;

	// The setters do not check required = true. A null here is simply left out of the marshalled
	// XML.
	@XmlElement(name = "OsobaFizyczna", required = true)
	protected TIdentyfikatorOsobyFizycznejPelny osobaFizyczna;

	@XmlElement(name = "AdresZamieszkania", required = true)
	protected TOsobaFizycznaPelna.AdresZamieszkania adresZamieszkania;

	public TIdentyfikatorOsobyFizycznejPelny getOsobaFizyczna() {
		return osobaFizyczna;
	}

	public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznejPelny value) {
		this.osobaFizyczna = value;
	}

	public TOsobaFizycznaPelna.AdresZamieszkania getAdresZamieszkania() {
		return adresZamieszkania;
	}

	public void setAdresZamieszkania(TOsobaFizycznaPelna.AdresZamieszkania value) {
		this.adresZamieszkania = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class AdresZamieszkania extends TAdres implements Serializable {

		private final static long serialVersionUID = 1L;

		@XmlAttribute(name = "rodzajAdresu", required = true)
		protected String rodzajAdresu;

		public String getRodzajAdresu() {
			if (rodzajAdresu == null) {
				// When the attribute was never set or was read as absent, callers get "RAD". The
				// stored field remains null, and that null is what JAXB writes.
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
