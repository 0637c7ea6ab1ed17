package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>Java class for TPodmiotDowolnyPelny1 complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiotDowolnyPelny1", propOrder = {
        "osobaNiefizyczna",
        "osobaFizyczna",
        "adresZamieszkaniaSiedziby"
})
public class TPodmiotDowolnyPelny1
    implements Serializable
{

    // Stands alone and does not reuse the no-address base, so it repeats the identifier fields
    // with the Pelny types and adds the address after them.
    private final static long serialVersionUID = 1L;
    // The two identifiers are optional and may both be null; nothing here makes them mutually
    // exclusive.
    @XmlElement(name = "OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznejPelny osobaNiefizyczna;
    @XmlElement(name = "OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznejPelny osobaFizyczna;
    // Required only per the schema; a null value is not rejected here and is omitted on
    // marshalling.
    @XmlElement(name = "AdresZamieszkaniaSiedziby", required = true)
    protected TPodmiotDowolnyPelny1 .AdresZamieszkaniaSiedziby adresZamieszkaniaSiedziby;

    /**
     * Gets the value of the osobaNiefizyczna property.
     *
     * @return possible object is
     * {@link TIdentyfikatorOsobyNiefizycznejPelny }
     */
    public TIdentyfikatorOsobyNiefizycznejPelny getOsobaNiefizyczna() {
        return osobaNiefizyczna;
    }

    /**
     * Sets the value of the osobaNiefizyczna property.
     *
     * @param value allowed object is
     * {@link TIdentyfikatorOsobyNiefizycznejPelny }
     */
    public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznejPelny value) {
        this.osobaNiefizyczna = value;
    }

    /**
     * Gets the value of the osobaFizyczna property.
     *
     * @return possible object is
     * {@link TIdentyfikatorOsobyFizycznejPelny }
     */
    public TIdentyfikatorOsobyFizycznejPelny getOsobaFizyczna() {
        return osobaFizyczna;
    }

    /**
     * Sets the value of the osobaFizyczna property.
     *
     * @param value allowed object is
     * {@link TIdentyfikatorOsobyFizycznejPelny }
     */
    public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznejPelny value) {
        this.osobaFizyczna = value;
    }

    /**
     * Gets the value of the adresZamieszkaniaSiedziby property.
     *
     * @return possible object is
     * {@link TPodmiotDowolnyPelny1 .AdresZamieszkaniaSiedziby }
     */
    public TPodmiotDowolnyPelny1 .AdresZamieszkaniaSiedziby getAdresZamieszkaniaSiedziby() {
        return adresZamieszkaniaSiedziby;
    }

    /**
     * Sets the value of the adresZamieszkaniaSiedziby property.
     *
     * @param value allowed object is
     * {@link TPodmiotDowolnyPelny1 .AdresZamieszkaniaSiedziby }
     */
    public void setAdresZamieszkaniaSiedziby(TPodmiotDowolnyPelny1 .AdresZamieszkaniaSiedziby value) {
        this.adresZamieszkaniaSiedziby = value;
    }

    /**
     * <p>Java class for anonymous complex type.
     *
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class AdresZamieszkaniaSiedziby
            extends TAdres1
            implements Serializable
    {

        /**
         * This nested type is separate from TPodmiotDowolny2.AdresZamieszkaniaSiedziby even though
         * the code matches, so an instance of one cannot be assigned to the other.
         */
        private final static long serialVersionUID = 1L;
        @XmlAttribute(name = "rodzajAdresu", required = true)
        protected String rodzajAdresu;

        /**
         * Gets the value of the rodzajAdresu property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getRodzajAdresu() {
            // Falls back to "RAD" when the attribute was absent or never set, so unmarshalled data
            // without it still reads as "RAD".
            if (rodzajAdresu == null) {
                return "RAD";
            } else {
                return rodzajAdresu;
            }
        }

        /**
         * Sets the value of the rodzajAdresu property.
         *
         * @param value allowed object is
         * {@link String }
         */
        public void setRodzajAdresu(String value) {
            // Stored as given with no check; an empty string is kept and returned instead of the
            // "RAD" fallback.
            this.rodzajAdresu = value;
        }

    }

}
