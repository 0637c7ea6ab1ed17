/*
 * Binds a natural-person record whose OsobaFizyczna element uses TIdentyfikatorOsobyFizycznej2,
 * followed by an AdresZamieszkania element built on TAdres1 with an added rodzajAdresu attribute.
 * Field access means JAXB fills and reads the protected fields directly. The element order comes
 * from propOrder, not from the order of the getters.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TOsobaFizyczna4", propOrder = { "osobaFizyczna", "adresZamieszkania" })
public class TOsobaFizyczna4 implements Serializable {

	private final static long serialVersionUID = 1L;

	@XmlElement(name = "OsobaFizyczna", required = true)
	protected TIdentyfikatorOsobyFizycznej2 osobaFizyczna;

	@XmlElement(name = "AdresZamieszkania", required = true)
	protected TOsobaFizyczna4.AdresZamieszkania adresZamieszkania;

	public TIdentyfikatorOsobyFizycznej2 getOsobaFizyczna() {
		return osobaFizyczna;
	}

	public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej2 value) {
		this.osobaFizyczna = value;
	}

	public TOsobaFizyczna4.AdresZamieszkania getAdresZamieszkania() {
		return adresZamieszkania;
	}

	public void setAdresZamieszkania(TOsobaFizyczna4.AdresZamieszkania value) {
		this.adresZamieszkania = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class AdresZamieszkania extends TAdres1 implements Serializable {

		private final static long serialVersionUID = 1L;

		/**
		 * Setting required = true changes the schema only. The setter accepts null, and JAXB does
		 * not enforce the attribute unless a schema is set on the marshaller.
		 */
		@XmlAttribute(name = "rodzajAdresu", required = true)
		protected String rodzajAdresu;

		public String getRodzajAdresu() {
			// A caller that never set the attribute gets "RAD" here, while the field itself stays
			// null.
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
