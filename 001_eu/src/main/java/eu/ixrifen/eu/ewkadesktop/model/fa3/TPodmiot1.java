/*
 * JAXB bean holding a NIP and a Nazwa, both required elements written in that order by propOrder;
 * the getters and setters only read or replace the fields.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiot1", propOrder = {
        "nip",
        "nazwa"
})
public class TPodmiot1 implements Serializable {

    // Fixed so that serialized instances stay readable after recompiling, as long as the fields
    // stay compatible.
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "NIP", required = true)
    protected String nip;
    // On unmarshal, CollapsedStringAdapter trims the text and turns each inner whitespace run into
    // one space, so "  Foo   Bar " is read as "Foo Bar".
    @XmlElement(name = "Nazwa", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String nazwa;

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
