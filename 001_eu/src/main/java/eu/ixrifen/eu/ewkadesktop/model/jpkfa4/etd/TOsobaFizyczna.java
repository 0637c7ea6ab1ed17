package eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Typ konstruktu złożonego obejmującego dane osoby fizycznej/przedsiębiorcy
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TOsobaFizyczna", propOrder = {
    "osobaFizyczna",
    "adresZamieszkania"
})
public class TOsobaFizyczna implements Serializable {

    private static final long serialVersionUID = 1L;
    // Both the identity and address elements are required by the schema, but the fields start null
    // until set.
    @XmlElement(name = "OsobaFizyczna", required = true)
    protected TIdentyfikatorOsobyFizycznej osobaFizyczna;
    @XmlElement(name = "AdresZamieszkania", required = true)
    protected AdresZamieszkania adresZamieszkania;

    /**
     * Pobiera wartość właściwości osobaFizyczna.
     * 
     * @return
     *     possible object is
     *     {@link TIdentyfikatorOsobyFizycznej }
     *     
     */
    public TIdentyfikatorOsobyFizycznej getOsobaFizyczna() {
        return osobaFizyczna;
    }

    /**
     * Ustawia wartość właściwości osobaFizyczna.
     * 
     * @param value
     *     allowed object is
     *     {@link TIdentyfikatorOsobyFizycznej }
     *     
     */
    public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej value) {
        this.osobaFizyczna = value;
    }

    /**
     * Pobiera wartość właściwości adresZamieszkania.
     * 
     * @return
     *     possible object is
     *     {@link AdresZamieszkania }
     *     
     */
    public AdresZamieszkania getAdresZamieszkania() {
        return adresZamieszkania;
    }

    /**
     * Ustawia wartość właściwości adresZamieszkania.
     * 
     * @param value
     *     allowed object is
     *     {@link AdresZamieszkania }
     *     
     */
    public void setAdresZamieszkania(AdresZamieszkania value) {
        this.adresZamieszkania = value;
    }

    /**
     * Adres zamieszkania oparty na {@link TAdres}, z atrybutem rodzajAdresu
     * (domyślnie "RAD").
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class AdresZamieszkania
        extends TAdres
        implements Serializable
    {

        private static final long serialVersionUID = 1L;
        /**
         * The attribute is required, but when unset the getter still returns "RAD", so callers
         * never see null from it.
         */
        @XmlAttribute(name = "rodzajAdresu", required = true)
        protected String rodzajAdresu;

        /**
         * W aplikacji określa identyfikator rodzaju adresu
         *
         */
        public String getRodzajAdresu() {
            // The field stays null and only the getter reports "RAD"; a null value is therefore
            // indistinguishable from an explicit "RAD" for callers.
            if (rodzajAdresu == null) {
                return "RAD";
            } else {
                return rodzajAdresu;
            }
        }

        /**
         * Ustawia wartość właściwości rodzajAdresu.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setRodzajAdresu(String value) {
            // Passing null restores the "RAD" result of the getter.
            this.rodzajAdresu = value;
        }
    }

}
