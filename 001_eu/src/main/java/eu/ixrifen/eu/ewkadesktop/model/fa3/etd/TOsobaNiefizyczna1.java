/*
 * Binds a non-natural-person record whose OsobaNiefizyczna element uses
 * TIdentyfikatorOsobyNiefizycznej, followed by an AdresSiedziby element. Here the address extends
 * TAdres1, whereas TOsobaNiefizyczna uses TAdres, and it adds a rodzajAdresu attribute. JAXB maps
 * the fields directly.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TOsobaNiefizyczna1", propOrder = { "osobaNiefizyczna", "adresSiedziby" })
public class TOsobaNiefizyczna1 implements Serializable {

	private final static long serialVersionUID = 1L;

	@XmlElement(name = "OsobaNiefizyczna", required = true)
	protected TIdentyfikatorOsobyNiefizycznej osobaNiefizyczna;

	@XmlElement(name = "AdresSiedziby", required = true)
	protected TOsobaNiefizyczna1.AdresSiedziby adresSiedziby;

	public TIdentyfikatorOsobyNiefizycznej getOsobaNiefizyczna() {
		return osobaNiefizyczna;
	}

	public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznej value) {
		this.osobaNiefizyczna = value;
	}

	public TOsobaNiefizyczna1.AdresSiedziby getAdresSiedziby() {
		return adresSiedziby;
	}

	public void setAdresSiedziby(TOsobaNiefizyczna1.AdresSiedziby value) {
		this.adresSiedziby = value;
	}

	// Setting name = "" gives the nested class an anonymous type local to the AdresSiedziby
	// element, with no global schema type name.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class AdresSiedziby extends TAdres1 implements Serializable {

		private final static long serialVersionUID = 1L;

		@XmlAttribute(name = "rodzajAdresu", required = true)
		protected String rodzajAdresu;

		public String getRodzajAdresu() {
			// Returns "RAD" in place of null. The field is unchanged, so marshalling still omits
			// the attribute.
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
