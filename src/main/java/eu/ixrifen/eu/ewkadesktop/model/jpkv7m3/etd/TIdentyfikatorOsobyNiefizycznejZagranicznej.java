package eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * Zestaw danych identyfikacyjnych o osobie niefizycznej zagranicznej
 *
 * <p>Java class for TIdentyfikatorOsobyNiefizycznejZagranicznej complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TIdentyfikatorOsobyNiefizycznejZagranicznej", propOrder = {"pelnaNazwa", "skroconaNazwa", "nip"})
public class TIdentyfikatorOsobyNiefizycznejZagranicznej implements Serializable {

    // Changing this value makes instances serialized under the old value unreadable.
    private static final long serialVersionUID = 1L;
    // The XML element order comes from propOrder in @XmlType, not from the order of the fields.
    // CollapsedStringAdapter trims the value and collapses inner whitespace runs to one space when
    // reading, as xs:token requires.
    @XmlElement(name = "PelnaNazwa", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String pelnaNazwa;
    // Optional element: when null, it is left out of the XML. Whitespace is collapsed as in
    // pelnaNazwa.
    @XmlElement(name = "SkroconaNazwa")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String skroconaNazwa;
    // No adapter here, so the NIP keeps any whitespace exactly as it was read.
    @XmlElement(name = "NIP")
    protected String nip;

    /**
     * Gets the value of the pelnaNazwa property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPelnaNazwa() {
        return pelnaNazwa;
    }

    /**
     * Sets the value of the pelnaNazwa property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPelnaNazwa(String value) {
        this.pelnaNazwa = value;
    }

    /**
     * Gets the value of the skroconaNazwa property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getSkroconaNazwa() {
        return skroconaNazwa;
    }

    /**
     * Sets the value of the skroconaNazwa property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setSkroconaNazwa(String value) {
        this.skroconaNazwa = value;
    }

    /**
     * Gets the value of the nip property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getNIP() {
        return nip;
    }

    /**
     * Sets the value of the nip property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setNIP(String value) {
        this.nip = value;
    }

}
