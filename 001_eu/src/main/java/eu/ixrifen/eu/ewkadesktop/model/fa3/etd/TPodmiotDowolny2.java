package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>Java class for TPodmiotDowolny2 complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiotDowolny2", propOrder = {
        "adresZamieszkaniaSiedziby"
})
public class TPodmiotDowolny2
        extends TPodmiotDowolnyBezAdresu3
        implements Serializable
{

    // The subclass adds only the address element; propOrder lists just that field because the
    // inherited identifier fields are written first, in the parent's order.
    private final static long serialVersionUID = 1L;
    // Marked required for the schema, but nothing here enforces it; a null field is simply omitted
    // when marshalling.
    @XmlElement(name = "AdresZamieszkaniaSiedziby", required = true)
    protected TPodmiotDowolny2 .AdresZamieszkaniaSiedziby adresZamieszkaniaSiedziby;

    /**
     * Gets the value of the adresZamieszkaniaSiedziby property.
     *
     * @return possible object is
     * {@link TPodmiotDowolny2 .AdresZamieszkaniaSiedziby }
     */
    public TPodmiotDowolny2 .AdresZamieszkaniaSiedziby getAdresZamieszkaniaSiedziby() {
        return adresZamieszkaniaSiedziby;
    }

    /**
     * Sets the value of the adresZamieszkaniaSiedziby property.
     *
     * @param value allowed object is
     * {@link TPodmiotDowolny2 .AdresZamieszkaniaSiedziby }
     */
    public void setAdresZamieszkaniaSiedziby(TPodmiotDowolny2 .AdresZamieszkaniaSiedziby value) {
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
            // An unset attribute reads back as "RAD", so callers never see null from this getter
            // even though the field itself stays null.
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
            // Passing null restores the getter's "RAD" fallback rather than clearing the value.
            this.rodzajAdresu = value;
        }

    }

}
