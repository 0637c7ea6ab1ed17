/*
 * Binds a non-natural-person record pairing a TIdentyfikatorOsobyNiefizycznej1 identifier with an
 * AdresSiedziby element built on TAdres1 plus a rodzajAdresu attribute. JAXB fills and reads the
 * protected fields directly, and propOrder decides which element comes first.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TOsobaNiefizyczna2", propOrder = { "osobaNiefizyczna", "adresSiedziby" })
public class TOsobaNiefizyczna2 implements Serializable {

	private final static long serialVersionUID = 1L;

	@XmlElement(name = "OsobaNiefizyczna", required = true)
	protected TIdentyfikatorOsobyNiefizycznej1 osobaNiefizyczna;

	@XmlElement(name = "AdresSiedziby", required = true)
	protected TOsobaNiefizyczna2.AdresSiedziby adresSiedziby;

	public TIdentyfikatorOsobyNiefizycznej1 getOsobaNiefizyczna() {
		return osobaNiefizyczna;
	}

	public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznej1 value) {
		this.osobaNiefizyczna = value;
	}

	public TOsobaNiefizyczna2.AdresSiedziby getAdresSiedziby() {
		return adresSiedziby;
	}

	public void setAdresSiedziby(TOsobaNiefizyczna2.AdresSiedziby value) {
		this.adresSiedziby = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class AdresSiedziby extends TAdres1 implements Serializable {

		private final static long serialVersionUID = 1L;

		/**
		 * The setter accepts null. Because required = true is enforced only when a schema is set
		 * on the marshaller, a null field is silently left out.
		 */
		@XmlAttribute(name = "rodzajAdresu", required = true)
		protected String rodzajAdresu;

		public String getRodzajAdresu() {
			// Only callers of this getter see the "RAD" default, while JAXB sees the raw field.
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
