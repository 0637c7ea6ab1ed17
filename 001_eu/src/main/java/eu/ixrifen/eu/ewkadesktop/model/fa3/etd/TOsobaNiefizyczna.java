/*
 * Binds a non-natural-person record: an OsobaNiefizyczna element of type
 * TIdentyfikatorOsobyNiefizycznej, followed by an AdresSiedziby element. That address extends
 * TAdres and adds a rodzajAdresu attribute. JAXB works on the protected fields directly, and their
 * XML order comes from propOrder.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * The propOrder list places OsobaNiefizyczna before AdresSiedziby in the output. Each entry must
 * name an existing field, or JAXB rejects the class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TOsobaNiefizyczna", propOrder = { "osobaNiefizyczna", "adresSiedziby" })
public class TOsobaNiefizyczna implements Serializable {

	private final static long serialVersionUID = 1L;

	@XmlElement(name = "OsobaNiefizyczna", required = true)
	protected TIdentyfikatorOsobyNiefizycznej osobaNiefizyczna;

	@XmlElement(name = "AdresSiedziby", required = true)
	protected TOsobaNiefizyczna.AdresSiedziby adresSiedziby;

	public TIdentyfikatorOsobyNiefizycznej getOsobaNiefizyczna() {
		return osobaNiefizyczna;
	}

	public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznej value) {
		this.osobaNiefizyczna = value;
	}

	public TOsobaNiefizyczna.AdresSiedziby getAdresSiedziby() {
		return adresSiedziby;
	}

	public void setAdresSiedziby(TOsobaNiefizyczna.AdresSiedziby value) {
		this.adresSiedziby = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class AdresSiedziby extends TAdres implements Serializable {

		private final static long serialVersionUID = 1L;

		@XmlAttribute(name = "rodzajAdresu", required = true)
		protected String rodzajAdresu;

		public String getRodzajAdresu() {
			// A missing value reads as "RAD" here only. JAXB uses the null field and writes no
			// attribute.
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
