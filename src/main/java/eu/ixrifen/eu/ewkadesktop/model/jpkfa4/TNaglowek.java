package eu.ixrifen.eu.ewkadesktop.model.jpkfa4;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

import java.io.Serializable;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Nagłówek JPK_FA
 *
 * <p>Java class for TNaglowek complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TNaglowek", propOrder = {"kodFormularza", "wariantFormularza", "celZlozenia", "dataWytworzeniaJPK", "dataOd", "dataDo", "kodUrzedu"})
@XmlSeeAlso({
    // Makes JAXB load JPK.Naglowek whenever TNaglowek is bound, so that subclass can be handled
    // where TNaglowek is declared.
    JPK.Naglowek.class
})
public class TNaglowek implements Serializable {

    // The element order comes from propOrder, which lists Java field names, so renaming a field
    // means renaming it there too.
    private static final long serialVersionUID = 1L;
    @XmlElement(name = "KodFormularza", required = true)
    protected TNaglowek.KodFormularza kodFormularza;
    // A primitive byte is always written, as 0 if never set, and a missing element on read also
    // leaves 0. Values are limited to -128..127.
    @XmlElement(name = "WariantFormularza")
    protected byte wariantFormularza;
    // Same as WariantFormularza: always present in the output, and 0 by default.
    @XmlElement(name = "CelZlozenia")
    protected byte celZlozenia;
    // Bound as xs:dateTime, so it carries a time of day. DataOd and DataDo below are xs:date and
    // are meant to hold only the year, month and day.
    @XmlElement(name = "DataWytworzeniaJPK", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dataWytworzeniaJPK;
    @XmlElement(name = "DataOd", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar dataOd;
    @XmlElement(name = "DataDo", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar dataDo;
    // A plain string with no whitespace adapter. A null is left out of the XML rather than
    // rejected.
    @XmlElement(name = "KodUrzedu", required = true)
    protected String kodUrzedu;

    /**
     * Gets the value of the kodFormularza property.
     * 
     * @return
     *     possible object is
     *     {@link TNaglowek.KodFormularza }
     *
     */
    public TNaglowek.KodFormularza getKodFormularza() {
        return kodFormularza;
    }

    /**
     * Sets the value of the kodFormularza property.
     * 
     * @param value
     *     allowed object is
     *     {@link TNaglowek.KodFormularza }
     *
     */
    public void setKodFormularza(TNaglowek.KodFormularza value) {
        this.kodFormularza = value;
    }

    /**
     * Gets the value of the wariantFormularza property.
     * 
     */
    public byte getWariantFormularza() {
        return wariantFormularza;
    }

    /**
     * Sets the value of the wariantFormularza property.
     * 
     */
    public void setWariantFormularza(byte value) {
        this.wariantFormularza = value;
    }

    /**
     * Gets the value of the celZlozenia property.
     * 
     */
    public byte getCelZlozenia() {
        return celZlozenia;
    }

    /**
     * Sets the value of the celZlozenia property.
     * 
     */
    public void setCelZlozenia(byte value) {
        this.celZlozenia = value;
    }

    /**
     * Gets the value of the dataWytworzeniaJPK property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getDataWytworzeniaJPK() {
        return dataWytworzeniaJPK;
    }

    /**
     * Sets the value of the dataWytworzeniaJPK property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public void setDataWytworzeniaJPK(XMLGregorianCalendar value) {
        this.dataWytworzeniaJPK = value;
    }

    /**
     * Gets the value of the dataOd property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getDataOd() {
        return dataOd;
    }

    /**
     * Sets the value of the dataOd property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public void setDataOd(XMLGregorianCalendar value) {
        this.dataOd = value;
    }

    /**
     * Gets the value of the dataDo property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getDataDo() {
        return dataDo;
    }

    /**
     * Sets the value of the dataDo property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public void setDataDo(XMLGregorianCalendar value) {
        this.dataDo = value;
    }

    /**
     * Gets the value of the kodUrzedu property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getKodUrzedu() {
        return kodUrzedu;
    }

    /**
     * Sets the value of the kodUrzedu property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setKodUrzedu(String value) {
        this.kodUrzedu = value;
    }

    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class KodFormularza implements Serializable {

        // Written as one KodFormularza element whose text is the TKodFormularza constant name,
        // with kodSystemowy and wersjaSchemy as attributes.
        private static final long serialVersionUID = 1L;
        @XmlValue
        protected TKodFormularza value;
        // With field access, JAXB reads this field, not getKodSystemowy. If it is never set, the
        // attribute is left out even though the getter reports a default.
        @XmlAttribute(name = "kodSystemowy", required = true)
        protected String kodSystemowy;
        // Same as kodSystemowy: the getter's default never reaches the XML, so set the field to
        // have the attribute written.
        @XmlAttribute(name = "wersjaSchemy", required = true)
        protected String wersjaSchemy;

        /**
         * Gets the value of the value property.
         * 
         * @return
         *     possible object is
         *     {@link TKodFormularza }
         *
         */
        public TKodFormularza getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         * 
         * @param value
         *     allowed object is
         *     {@link TKodFormularza }
         *
         */
        public void setValue(TKodFormularza value) {
            this.value = value;
        }

        /**
         * Gets the value of the kodSystemowy property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getKodSystemowy() {
            // The default applies to callers only. setKodSystemowy(null) brings it back for them,
            // but the marshaller still writes no attribute.
            if (kodSystemowy == null) {
                return "JPK_FA (4)";
            } else {
                return kodSystemowy;
            }
        }

        /**
         * Sets the value of the kodSystemowy property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setKodSystemowy(String value) {
            this.kodSystemowy = value;
        }

        /**
         * Gets the value of the wersjaSchemy property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getWersjaSchemy() {
            // Null reads as the default here only; the marshaller uses the field and omits the
            // attribute.
            if (wersjaSchemy == null) {
                return "1-0";
            } else {
                return wersjaSchemy;
            }
        }

        /**
         * Sets the value of the wersjaSchemy property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setWersjaSchemy(String value) {
            this.wersjaSchemy = value;
        }

    }

}
