package eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * Podstawowy zestaw danych identyfikacyjnych o osobie niefizycznej
 *
 * <p>Java class for TIdentyfikatorOsobyNiefizycznej complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TIdentyfikatorOsobyNiefizycznej", propOrder = {"nip", "pelnaNazwa", "regon"})
public class TIdentyfikatorOsobyNiefizycznej implements Serializable {

    // The UID is fixed at 1, so recompiling keeps the serialization identity. Elements follow
    // propOrder: NIP, PelnaNazwa, REGON. JAXB reads the fields, not the accessors.
    private static final long serialVersionUID = 1L;
    // A required field left null is omitted when marshalling rather than rejected. NIP keeps its
    // whitespace as given.
    @XmlElement(name = "NIP", required = true)
    protected String nip;
    // When reading, the adapter trims and collapses whitespace runs, so "  A   B " comes back as
    // "A B".
    @XmlElement(name = "PelnaNazwa", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String pelnaNazwa;
    // REGON is optional, so null is simply not written. It has no whitespace adapter.
    @XmlElement(name = "REGON")
    protected String regon;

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
     * Gets the value of the regon property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getREGON() {
        return regon;
    }

    /**
     * Sets the value of the regon property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setREGON(String value) {
        this.regon = value;
    }

}
