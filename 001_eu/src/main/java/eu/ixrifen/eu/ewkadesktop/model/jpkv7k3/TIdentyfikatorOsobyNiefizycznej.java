package eu.ixrifen.eu.ewkadesktop.model.jpkv7k3;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * Field access means JAXB reads the fields directly and skips the getters and setters, so logic
 * added to an accessor does not run during marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TIdentyfikatorOsobyNiefizycznej", propOrder = {
        "nip",
        "pelnaNazwa"
})
@XmlSeeAlso({
    // Lets JAXB find the subclass that adds Email and Telefon after NIP and PelnaNazwa when it
    // binds this base type.
    TPodmiotDowolnyBezAdresu.OsobaNiefizyczna.class
})
public class TIdentyfikatorOsobyNiefizycznej implements Serializable {

    private final static long serialVersionUID = 1L;
    // Marked required in the schema, but nothing stops null here; a null value is simply left out
    // of the XML output.
    @XmlElement(name = "NIP", required = true)
    protected String nip;
    // The adapter trims leading and trailing whitespace and collapses inner runs to one space when
    // unmarshalling, so the name read back may differ from the source text.
    @XmlElement(name = "PelnaNazwa", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String pelnaNazwa;

    /**
     * Pobiera wartość właściwości nip.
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
     * Ustawia wartość właściwości nip.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNIP(String value) {
        this.nip = value;
    }

    /**
     * Pobiera wartość właściwości pelnaNazwa.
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
     * Ustawia wartość właściwości pelnaNazwa.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPelnaNazwa(String value) {
        this.pelnaNazwa = value;
    }
}
