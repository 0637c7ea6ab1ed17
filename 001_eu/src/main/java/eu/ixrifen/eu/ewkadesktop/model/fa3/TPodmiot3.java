/*
 * JAXB bean with the same optional identification elements as TPodmiot2, plus an IDWew token
 * placed between NrVatUE and NIP in propOrder. All eight elements are optional, so any null field
 * is omitted on marshal. Nothing here checks which combination is filled in. Getters and setters
 * only read and replace the fields.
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
 * Output and input order comes from this list; adding a mapped field without naming it here makes
 * JAXB reject the class when the context is created.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiot3", propOrder = {
        "brakID",
        "kodKraju",
        "nrID",
        "kodUE",
        "nrVatUE",
        "idWew",
        "nip",
        "nazwa"
})
public class TPodmiot3 implements Serializable {

    private static final long serialVersionUID = 1L;

    // Byte rather than byte, so null means the element is absent instead of defaulting to 0.
    @XmlElement(name = "BrakID")
    protected Byte brakID;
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
    // Passes through CollapsedStringAdapter like Nazwa, so on unmarshal "A  1 " is read as "A 1".
    @XmlElement(name = "IDWew")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String idWew;
    @XmlElement(name = "NIP")
    protected String nip;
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

    public String getIDWew() {
        return idWew;
    }

    public void setIDWew(String value) {
        this.idWew = value;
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
