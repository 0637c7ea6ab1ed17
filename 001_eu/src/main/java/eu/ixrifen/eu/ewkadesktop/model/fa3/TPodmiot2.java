/*
 * JAXB bean whose party can be described by a BrakID byte, a KodKraju/NrID pair, a KodUE/NrVatUE
 * pair, a NIP and a Nazwa. Every element here is optional, so JAXB leaves any null field out when
 * marshalling. propOrder fixes the order in which elements are written and read. Nothing in the
 * class enforces which combination of fields is set, and the accessors only read or replace them.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3;

import eu.ixrifen.eu.ewkadesktop.model.fa3.etd.TKodKraju;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * XML element order follows this list, not the field declaration order; a new mapped field must
 * also be named here, or JAXB fails when building its context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiot2", propOrder = {
        "brakID",
        "kodKraju",
        "nrID",
        "kodUE",
        "nrVatUE",
        "nip",
        "nazwa"
})
public class TPodmiot2 implements Serializable {

    private static final long serialVersionUID = 1L;

    // Boxed Byte, so an unset value (null) stays distinct from zero and the element is left out
    // rather than written as 0.
    @XmlElement(name = "BrakID")
    protected Byte brakID;
    // Converted through TKodKraju's own XML enum mapping, so only text that matches one of its
    // constants becomes a value.
    @XmlElement(name = "KodKraju")
    @XmlSchemaType(name = "normalizedString")
    protected TKodKraju kodKraju;
    @XmlElement(name = "NrID")
    protected String nrID;
    @XmlElement(name = "KodUE")
    @XmlSchemaType(name = "normalizedString")
    protected TKodyKrajowUE kodUE;
    @XmlElement(name = "NrVatUE")
    protected String nrVatUE;
    @XmlElement(name = "NIP")
    protected String nip;
    // Collapsed like the TPodmiot1 name: leading, trailing and repeated whitespace is reduced on
    // unmarshal; unlike there, the element may be absent.
    @XmlElement(name = "Nazwa")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String nazwa;

    public Byte getBrakID() {
        return brakID;
    }

    public void setBrakID(Byte value) {
        this.brakID = value;
    }

    public TKodKraju getKodKraju() {
        return kodKraju;
    }

    public void setKodKraju(TKodKraju value) {
        this.kodKraju = value;
    }

    public String getNrID() {
        return nrID;
    }

    public void setNrID(String value) {
        this.nrID = value;
    }

    public TKodyKrajowUE getKodUE() {
        return kodUE;
    }

    public void setKodUE(TKodyKrajowUE value) {
        this.kodUE = value;
    }

    public String getNrVatUE() {
        return nrVatUE;
    }

    public void setNrVatUE(String value) {
        this.nrVatUE = value;
    }

    public String getNIP() {
        return nip;
    }

    public void setNIP(String value) {
        this.nip = value;
    }

    public String getNazwa() {
        return nazwa;
    }

    public void setNazwa(String value) {
        this.nazwa = value;
    }

}
