package eu.ixrifen.eu.ewkadesktop.model.jpkv7k3;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Struktura zawiera wspólne dane nagłówka dla części ewidencyjnej i deklaracyjnej JPK_VAT
 *
 * <p>Java class for TNaglowek complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TNaglowek", propOrder = {"kodFormularza", "wariantFormularza", "dataWytworzeniaJPK", "nazwaSystemu", "celZlozenia", "kodUrzedu", "rok", "miesiac"})
@XmlSeeAlso({
    // This registers the subclass with any JAXBContext built from TNaglowek, so the context knows
    // it even when only the base class is passed in.
    JPK.Naglowek.class
})
public class TNaglowek implements Serializable {

    // Elements are written in propOrder. With field access JAXB reads the fields and never the
    // getters, so the getter fallbacks in the nested types do not reach the XML.
    private static final long serialVersionUID = 1L;
    @XmlElement(name = "KodFormularza", required = true)
    protected TNaglowek.KodFormularza kodFormularza;
    // A primitive byte is never null, so WariantFormularza is always written. If never set, it
    // goes out as 0.
    @XmlElement(name = "WariantFormularza")
    protected byte wariantFormularza;
    // Declared as xs:dateTime. The calendar's own fields decide the text, e.g.
    // 2021-03-05T10:15:30, plus an offset when one is set.
    @XmlElement(name = "DataWytworzeniaJPK", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dataWytworzeniaJPK;
    // Optional, so null is omitted. Whitespace is only collapsed when reading back.
    @XmlElement(name = "NazwaSystemu")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String nazwaSystemu;
    @XmlElement(name = "CelZlozenia", required = true)
    protected TNaglowek.CelZlozenia celZlozenia;
    // KodUrzedu has no adapter, so any surrounding whitespace is written as given.
    @XmlElement(name = "KodUrzedu", required = true)
    protected String kodUrzedu;
    // Declared as xs:gYear. Set only the year: a calendar holding 2021 is written as "2021".
    @XmlElement(name = "Rok", required = true)
    @XmlSchemaType(name = "gYear")
    protected XMLGregorianCalendar rok;
    // A byte holds months 1 to 12 without overflow, but nothing here checks the range. If never
    // set, Miesiac is written as 0.
    @XmlElement(name = "Miesiac")
    protected byte miesiac;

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
     * Gets the value of the nazwaSystemu property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getNazwaSystemu() {
        return nazwaSystemu;
    }

    /**
     * Sets the value of the nazwaSystemu property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setNazwaSystemu(String value) {
        this.nazwaSystemu = value;
    }

    /**
     * Gets the value of the celZlozenia property.
     * 
     * @return
     *     possible object is
     *     {@link TNaglowek.CelZlozenia }
     *
     */
    public TNaglowek.CelZlozenia getCelZlozenia() {
        return celZlozenia;
    }

    /**
     * Sets the value of the celZlozenia property.
     * 
     * @param value
     *     allowed object is
     *     {@link TNaglowek.CelZlozenia }
     *
     */
    public void setCelZlozenia(TNaglowek.CelZlozenia value) {
        this.celZlozenia = value;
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
     * Gets the value of the rok property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getRok() {
        return rok;
    }

    /**
     * Sets the value of the rok property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public void setRok(XMLGregorianCalendar value) {
        this.rok = value;
    }

    /**
     * Gets the value of the miesiac property.
     * 
     */
    public byte getMiesiac() {
        return miesiac;
    }

    /**
     * Sets the value of the miesiac property.
     * 
     */
    public void setMiesiac(byte value) {
        this.miesiac = value;
    }

    /**
     * Oznaczenie celu złożenia/korekty deklaracji
     *
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class CelZlozenia implements Serializable {

        // Text content is the byte value and poz is an attribute. For example, value 1 with poz
        // "P_7" marshals as <CelZlozenia poz="P_7">1</CelZlozenia>.
        private static final long serialVersionUID = 1L;
        @XmlValue
        protected byte value;
        // Required only in the schema sense. The marshaller reads this field, not getPoz, so a
        // null poz produces no attribute.
        @XmlAttribute(name = "poz", required = true)
        protected String poz;

        /**
         * Gets the value of the value property.
         * 
         */
        public byte getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         * 
         */
        public void setValue(byte value) {
            this.value = value;
        }

        /**
         * Gets the value of the poz property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getPoz() {
            // The "P_7" fallback is seen only by callers of this getter. The field itself stays
            // null.
            if (poz == null) {
                return "P_7";
            } else {
                return poz;
            }
        }

        /**
         * Sets the value of the poz property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setPoz(String value) {
            this.poz = value;
        }

    }

    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class KodFormularza implements Serializable {

        // Text content is the enum name, and kodSystemowy and wersjaSchemy are attributes. Both
        // attributes appear only when their fields are set.
        private static final long serialVersionUID = 1L;
        @XmlValue
        protected TKodFormularza value;
        @XmlAttribute(name = "kodSystemowy", required = true)
        protected String kodSystemowy;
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
            // The "JPK_V7K (3)" fallback applies to readers of this getter only. Marshalling sees
            // the raw field and omits a null attribute.
            if (kodSystemowy == null) {
                return "JPK_V7K (3)";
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
            // Same pattern: "1-0E" is returned while unset, but the field stays null and is not
            // written.
            if (wersjaSchemy == null) {
                return "1-0E";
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
