package eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * <p>
 * Java class for TIdentyfikatorOsobyNiefizycznej1 complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TIdentyfikatorOsobyNiefizycznej1", propOrder = {"nip", "pelnaNazwa"})
public class TIdentyfikatorOsobyNiefizycznej1 implements Serializable {

    // Bump this if the serialized field layout changes, or previously serialized instances will
    // deserialize into the wrong shape.
    private static final long serialVersionUID = 1L;

    // Required in the schema, but nothing here enforces it; a null value is only caught if the
    // marshaller validates against the schema.
    @XmlElement(name = "NIP", required = true)
    protected String nip;

    // The collapsing adapter trims the text and folds internal whitespace runs to single spaces on
    // read and write, so "  A   B " becomes "A B".
    @XmlElement(name = "PelnaNazwa", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String pelnaNazwa;

    /**
     * Gets the value of the nip property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getNIP() {
        return nip;
    }

    /**
     * Sets the value of the nip property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setNIP(String value) {
        this.nip = value;
    }

    /**
     * Gets the value of the pelnaNazwa property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPelnaNazwa() {
        return pelnaNazwa;
    }

    /**
     * Sets the value of the pelnaNazwa property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setPelnaNazwa(String value) {
        this.pelnaNazwa = value;
    }

}
