/*
 * Binds the full non-natural-person record: an OsobaNiefizyczna element of type
 * TIdentyfikatorOsobyNiefizycznejPelny, followed by an AdresSiedziby element. This address extends
 * TAdres and adds a rodzajAdresu attribute. JAXB accesses the fields directly, in the order listed
 * in propOrder.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TOsobaNiefizycznaPelna", propOrder = { "osobaNiefizyczna", "adresSiedziby" })
public class TOsobaNiefizycznaPelna implements Serializable {

	private final static long serialVersionUID = 1L;

	// A null identifier is accepted by the setter and left out on output. The required flag is not
	// checked at set time.
	@XmlElement(name = "OsobaNiefizyczna", required = true)
	protected TIdentyfikatorOsobyNiefizycznejPelny osobaNiefizyczna;

	@XmlElement(name = "AdresSiedziby", required = true)
	protected TOsobaNiefizycznaPelna.AdresSiedziby adresSiedziby;

	public TIdentyfikatorOsobyNiefizycznejPelny getOsobaNiefizyczna() {
		return osobaNiefizyczna;
	}

	public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznejPelny value) {
		this.osobaNiefizyczna = value;
	}

	public TOsobaNiefizycznaPelna.AdresSiedziby getAdresSiedziby() {
		return adresSiedziby;
	}

	public void setAdresSiedziby(TOsobaNiefizycznaPelna.AdresSiedziby value) {
		this.adresSiedziby = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class AdresSiedziby extends TAdres implements Serializable {

		private final static long serialVersionUID = 1L;

		@XmlAttribute(name = "rodzajAdresu", required = true)
		protected String rodzajAdresu;

		public String getRodzajAdresu() {
			// Null maps to "RAD" for callers. Because access is by field, the default never
			// reaches the marshalled XML.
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
