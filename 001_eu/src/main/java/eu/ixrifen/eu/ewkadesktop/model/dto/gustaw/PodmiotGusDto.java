/*
 * Holds the data of one registry entity in JavaFX string properties, so UI controls can bind to it
 * while Jackson fills it from JSON. Every field follows the same pattern: a getter annotated with
 * the capitalised JSON key, a plain setter, and an accessor that returns the property object
 * itself. Jackson reads and writes the plain value through the getter and setter, and unknown JSON
 * keys are ignored. All values, dates included, are kept as strings.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto.gustaw;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/** Dane podmiotu z rejestru GUS. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PodmiotGusDto implements Serializable {

    /**
     * Each property is final and created up front, so a binding made through its accessor survives
     * later set calls. Each value starts as null until it is set.
     */
    private final StringProperty regon = new SimpleStringProperty();
    private final StringProperty nip = new SimpleStringProperty();
    private final StringProperty statusNip = new SimpleStringProperty();
    private final StringProperty nazwa = new SimpleStringProperty();
    private final StringProperty wojewodztwo = new SimpleStringProperty();
    private final StringProperty powiat = new SimpleStringProperty();
    private final StringProperty gmina = new SimpleStringProperty();
    private final StringProperty miejscowosc = new SimpleStringProperty();
    private final StringProperty kodPocztowy = new SimpleStringProperty();
    private final StringProperty ulica = new SimpleStringProperty();
    private final StringProperty nrNieruchomosci = new SimpleStringProperty();
    private final StringProperty nrLokalu = new SimpleStringProperty();
    private final StringProperty typ = new SimpleStringProperty();
    private final StringProperty silosId = new SimpleStringProperty();
    private final StringProperty dataZakonczeniaDzialalnosci = new SimpleStringProperty();
    private final StringProperty miejscowoscPoczty = new SimpleStringProperty();

    /**
     * Jackson joins this annotated getter with setRegon by bean naming, so the JSON key Regon is
     * used both when reading and when writing.
     */
    @JsonProperty("Regon")
    public String getRegon() {
        return regon.get();
    }

    public void setRegon(String value) {
        regon.set(value);
    }

    /**
     * Returns the live property, not its value, so listeners and bindings attached here see every
     * later setRegon. Without a get prefix, Jackson does not treat it as a getter.
     */
    public StringProperty regonProperty() {
        return regon;
    }

    /**
     * The JSON key differs from the Java name only in its first letter; renaming the key breaks
     * the mapping in both directions.
     */
    @JsonProperty("Nip")
    public String getNip() {
        return nip.get();
    }

    public void setNip(String value) {
        nip.set(value);
    }

    public StringProperty nipProperty() {
        return nip;
    }

    @JsonProperty("StatusNip")
    public String getStatusNip() {
        return statusNip.get();
    }

    public void setStatusNip(String value) {
        statusNip.set(value);
    }

    public StringProperty statusNipProperty() {
        return statusNip;
    }

    @JsonProperty("Nazwa")
    public String getNazwa() {
        return nazwa.get();
    }

    public void setNazwa(String value) {
        nazwa.set(value);
    }

    public StringProperty nazwaProperty() {
        return nazwa;
    }

    @JsonProperty("Wojewodztwo")
    public String getWojewodztwo() {
        return wojewodztwo.get();
    }

    public void setWojewodztwo(String value) {
        wojewodztwo.set(value);
    }

    public StringProperty wojewodztwoProperty() {
        return wojewodztwo;
    }

    @JsonProperty("Powiat")
    public String getPowiat() {
        return powiat.get();
    }

    public void setPowiat(String value) {
        powiat.set(value);
    }

    public StringProperty powiatProperty() {
        return powiat;
    }

    @JsonProperty("Gmina")
    public String getGmina() {
        return gmina.get();
    }

    public void setGmina(String value) {
        gmina.set(value);
    }

    public StringProperty gminaProperty() {
        return gmina;
    }

    @JsonProperty("Miejscowosc")
    public String getMiejscowosc() {
        return miejscowosc.get();
    }

    public void setMiejscowosc(String value) {
        miejscowosc.set(value);
    }

    public StringProperty miejscowoscProperty() {
        return miejscowosc;
    }

    @JsonProperty("KodPocztowy")
    public String getKodPocztowy() {
        return kodPocztowy.get();
    }

    public void setKodPocztowy(String value) {
        kodPocztowy.set(value);
    }

    public StringProperty kodPocztowyProperty() {
        return kodPocztowy;
    }

    @JsonProperty("Ulica")
    public String getUlica() {
        return ulica.get();
    }

    public void setUlica(String value) {
        ulica.set(value);
    }

    public StringProperty ulicaProperty() {
        return ulica;
    }

    @JsonProperty("NrNieruchomosci")
    public String getNrNieruchomosci() {
        return nrNieruchomosci.get();
    }

    public void setNrNieruchomosci(String value) {
        nrNieruchomosci.set(value);
    }

    public StringProperty nrNieruchomosciProperty() {
        return nrNieruchomosci;
    }

    @JsonProperty("NrLokalu")
    public String getNrLokalu() {
        return nrLokalu.get();
    }

    public void setNrLokalu(String value) {
        nrLokalu.set(value);
    }

    public StringProperty nrLokaluProperty() {
        return nrLokalu;
    }

    @JsonProperty("Typ")
    public String getTyp() {
        return typ.get();
    }

    public void setTyp(String value) {
        typ.set(value);
    }

    public StringProperty typProperty() {
        return typ;
    }

    /**
     * The JSON key ends in an uppercase ID while the Java name is silosId, so the annotation alone
     * links the two.
     */
    @JsonProperty("SilosID")
    public String getSilosId() {
        return silosId.get();
    }

    public void setSilosId(String value) {
        silosId.set(value);
    }

    public StringProperty silosIdProperty() {
        return silosId;
    }

    /**
     * Kept as text like every other field; no date parsing or validation happens here.
     */
    @JsonProperty("DataZakonczeniaDzialalnosci")
    public String getDataZakonczeniaDzialalnosci() {
        return dataZakonczeniaDzialalnosci.get();
    }

    public void setDataZakonczeniaDzialalnosci(String value) {
        dataZakonczeniaDzialalnosci.set(value);
    }

    public StringProperty dataZakonczeniaDzialalnosciProperty() {
        return dataZakonczeniaDzialalnosci;
    }

    /**
     * Separate from miejscowosc; the two properties are filled from different JSON keys.
     */
    @JsonProperty("MiejscowoscPoczty")
    public String getMiejscowoscPoczty() {
        return miejscowoscPoczty.get();
    }

    public void setMiejscowoscPoczty(String value) {
        miejscowoscPoczty.set(value);
    }

    public StringProperty miejscowoscPocztyProperty() {
        return miejscowoscPoczty;
    }

    /**
     * Only nazwa and nip are printed, so the other fields never show up in log output.
     */
    @Override
    public String toString() {
        return "PodmiotGusDto{nazwa=" + getNazwa() + ", nip=" + getNip() + '}';
    }
}
