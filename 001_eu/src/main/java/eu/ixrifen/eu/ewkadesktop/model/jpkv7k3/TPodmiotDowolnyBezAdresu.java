package eu.ixrifen.eu.ewkadesktop.model.jpkv7k3;

import eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.etd.TIdentyfikatorOsobyFizycznej2;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * The two persons are listed as separate optional elements, but no check here stops both from
 * being set or both being null, and a document with either combination is still written out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiotDowolnyBezAdresu", propOrder = {
        "osobaNiefizyczna",
        "osobaFizyczna"
})
@XmlSeeAlso({
    // Podmiot1 extends this type, so JAXB must know the subclass to write its own element in the
    // document.
    JPK.Podmiot1 .class
})
public class TPodmiotDowolnyBezAdresu implements Serializable {

    private final static long serialVersionUID = 1L;
    // With no required flag, this element is simply left out of the XML when the field is null.
    @XmlElement(name = "OsobaNiefizyczna")
    protected OsobaNiefizyczna osobaNiefizyczna;
    @XmlElement(name = "OsobaFizyczna")
    protected OsobaFizyczna osobaFizyczna;

    /**
     * Pobiera wartość właściwości osobaNiefizyczna.
     * 
     * @return
     *     possible object is
     *     {@link OsobaNiefizyczna }
     *     
     */
    public OsobaNiefizyczna getOsobaNiefizyczna() {
        return osobaNiefizyczna;
    }

    /**
     * Ustawia wartość właściwości osobaNiefizyczna.
     * 
     * @param value
     *     allowed object is
     *     {@link OsobaNiefizyczna }
     *     
     */
    public void setOsobaNiefizyczna(OsobaNiefizyczna value) {
        this.osobaNiefizyczna = value;
    }

    /**
     * Pobiera wartość właściwości osobaFizyczna.
     * 
     * @return
     *     possible object is
     *     {@link OsobaFizyczna }
     *     
     */
    public OsobaFizyczna getOsobaFizyczna() {
        return osobaFizyczna;
    }

    /**
     * Ustawia wartość właściwości osobaFizyczna.
     * 
     * @param value
     *     allowed object is
     *     {@link OsobaFizyczna }
     *     
     */
    public void setOsobaFizyczna(OsobaFizyczna value) {
        this.osobaFizyczna = value;
    }

    // An anonymous type (empty name) bound in place. The inherited identification elements are
    // written first, then Email and Telefon in the order of propOrder.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "email",
            "telefon"
    })
    public static class OsobaFizyczna
        extends TIdentyfikatorOsobyFizycznej2
        implements Serializable
    {

        private final static long serialVersionUID = 1L;
        // Required by the schema but not enforced here. The token type and the adapter mean
        // whitespace is collapsed when the value is read back.
        @XmlElement(name = "Email", required = true)
        @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
        @XmlSchemaType(name = "token")
        protected String email;
        // Optional: when null, the element is left out of the XML.
        @XmlElement(name = "Telefon")
        @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
        protected String telefon;

        /**
         * Pobiera wartość właściwości email.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getEmail() {
            return email;
        }

        /**
         * Ustawia wartość właściwości email.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setEmail(String value) {
            this.email = value;
        }

        /**
         * Pobiera wartość właściwości telefon.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getTelefon() {
            return telefon;
        }

        /**
         * Ustawia wartość właściwości telefon.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setTelefon(String value) {
            this.telefon = value;
        }
    }


    // Mirrors OsobaFizyczna but extends the non-physical identifier, so NIP and PelnaNazwa come
    // before Email and Telefon in the output.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "email",
            "telefon"
    })
    public static class OsobaNiefizyczna
        extends TIdentyfikatorOsobyNiefizycznej
        implements Serializable
    {

        private final static long serialVersionUID = 1L;
        // Required by the schema but not checked in code; a null value is written as no element at
        // all.
        @XmlElement(name = "Email", required = true)
        @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
        @XmlSchemaType(name = "token")
        protected String email;
        // Optional. The adapter trims and collapses whitespace when the value is unmarshalled.
        @XmlElement(name = "Telefon")
        @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
        protected String telefon;

        /**
         * Pobiera wartość właściwości email.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getEmail() {
            return email;
        }

        /**
         * Ustawia wartość właściwości email.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setEmail(String value) {
            this.email = value;
        }

        /**
         * Pobiera wartość właściwości telefon.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getTelefon() {
            return telefon;
        }

        /**
         * Ustawia wartość właściwości telefon.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setTelefon(String value) {
            this.telefon = value;
        }
    }
}
