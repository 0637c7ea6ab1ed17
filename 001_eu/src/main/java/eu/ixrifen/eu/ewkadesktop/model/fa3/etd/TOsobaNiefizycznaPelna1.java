/*
 * Binds a full non-natural-person record with a TIdentyfikatorOsobyNiefizycznejPelny identifier
 * and an AdresSiedziby element. The address extends TAdres1 rather than the TAdres used in
 * TOsobaNiefizycznaPelna, and adds a rodzajAdresu attribute. JAXB reads and writes the fields
 * directly.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TOsobaNiefizycznaPelna1", propOrder = { "osobaNiefizyczna", "adresSiedziby" })
public class TOsobaNiefizycznaPelna1 implements Serializable {

	private final static long serialVersionUID = 1L;

	@XmlElement(name = "OsobaNiefizyczna", required = true)
	protected TIdentyfikatorOsobyNiefizycznejPelny osobaNiefizyczna;

	@XmlElement(name = "AdresSiedziby", required = true)
	protected TOsobaNiefizycznaPelna1.AdresSiedziby adresSiedziby;

	public TIdentyfikatorOsobyNiefizycznejPelny getOsobaNiefizyczna() {
		return osobaNiefizyczna;
	}

	public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznejPelny value) {
		this.osobaNiefizyczna = value;
	}

	public TOsobaNiefizycznaPelna1.AdresSiedziby getAdresSiedziby() {
		return adresSiedziby;
	}

	public void setAdresSiedziby(TOsobaNiefizycznaPelna1.AdresSiedziby value) {
		this.adresSiedziby = value;
	}

	// The empty type name makes this an anonymous type nested in AdresSiedziby. Its other address
	// content comes from TAdres1.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class AdresSiedziby extends TAdres1 implements Serializable {

		private final static long serialVersionUID = 1L;

		@XmlAttribute(name = "rodzajAdresu", required = true)
		protected String rodzajAdresu;

		public String getRodzajAdresu() {
			// Callers get "RAD" when the attribute is unset. The field stays null, and JAXB omits
			// the attribute on marshal.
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
