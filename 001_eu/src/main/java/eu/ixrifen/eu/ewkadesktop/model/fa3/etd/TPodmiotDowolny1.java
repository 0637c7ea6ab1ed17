/*
 * Extends TPodmiotDowolnyBezAdresu with a required AdresZamieszkaniaSiedziby element. Unlike
 * TPodmiotDowolny, the address is built on TAdres1, and it still carries a rodzajAdresu attribute.
 * JAXB maps the fields directly and writes the inherited content before this element.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiotDowolny1", propOrder = { "adresZamieszkaniaSiedziby" })
public class TPodmiotDowolny1 extends TPodmiotDowolnyBezAdresu implements Serializable {

	private final static long serialVersionUID = 1L;

	@XmlElement(name = "AdresZamieszkaniaSiedziby", required = true)
	protected TPodmiotDowolny1.AdresZamieszkaniaSiedziby adresZamieszkaniaSiedziby;

	public TPodmiotDowolny1.AdresZamieszkaniaSiedziby getAdresZamieszkaniaSiedziby() {
		return adresZamieszkaniaSiedziby;
	}

	public void setAdresZamieszkaniaSiedziby(TPodmiotDowolny1.AdresZamieszkaniaSiedziby value) {
		this.adresZamieszkaniaSiedziby = value;
	}

	// Field access is declared again on the nested class, so its own attribute field is bound
	// directly too.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class AdresZamieszkaniaSiedziby extends TAdres1 implements Serializable {

		private final static long serialVersionUID = 1L;

		@XmlAttribute(name = "rodzajAdresu", required = true)
		protected String rodzajAdresu;

		public String getRodzajAdresu() {
			// A null attribute reads as "RAD" here only. The underlying field stays null, and JAXB
			// writes it that way.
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
