package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;

import lombok.Generated;

public class Kontekst {
    private final StringProperty nip = new SimpleStringProperty(this, "nip", "");
    private final StringProperty nazwa = new SimpleStringProperty(this, "nazwa", "");
    private final StringProperty sciezkaKluczaPrywatnego = new SimpleStringProperty(this, "sciezkaKluczaPrywatnego", "");
    private final StringProperty sciezkaKluczaPublicznego = new SimpleStringProperty(this, "sciezkaKluczaPublicznego", "");
    private final StringProperty hasloKluczaPrywatnego = new SimpleStringProperty(this, "hasloKluczaPrywatnego", "");
    private final StringProperty token = new SimpleStringProperty(this, "token", "");
    private final StringProperty prefiksPodatnika = new SimpleStringProperty(this, "prefiksPodatnika", "");

    private final StringProperty nrEori = new SimpleStringProperty(this, "nrEori", "");

    private final ObjectProperty<Integer> idSchematNumeracji = new SimpleObjectProperty<>(this, "idSchematNumeracji");
    private final ObjectProperty<Integer> statusInfoPodatnika = new SimpleObjectProperty<>(this, "statusInfoPodatnika");

    private final StringProperty email = new SimpleStringProperty(this, "email", "");
    private final StringProperty telefon = new SimpleStringProperty(this, "telefon", "");
    private final StringProperty stopkaFaktury = new SimpleStringProperty(this, "stopkaFaktury", "");
    private final ObjectProperty<Integer> domyslnaFormaPlatnosci = new SimpleObjectProperty<>(this, "domyslnaFormaPlatnosci");
    private final ObjectProperty<byte[]> logo = new SimpleObjectProperty<>(this, "logo");
    private final StringProperty adresKodKraju = new SimpleStringProperty(this, "adresKodKraju", "");
    private final StringProperty adresL1 = new SimpleStringProperty(this, "adresL1", "");
    private final StringProperty adresL2 = new SimpleStringProperty(this, "adresL2", "");
    private final StringProperty adresGln = new SimpleStringProperty(this, "adresGln", "");
    private final StringProperty adresKorespKodKraju = new SimpleStringProperty(this, "adresKorespKodKraju", "");
    private final StringProperty adresKorespL1 = new SimpleStringProperty(this, "adresKorespL1", "");
    private final StringProperty adresKorespL2 = new SimpleStringProperty(this, "adresKorespL2", "");
    private final StringProperty adresKorespGln = new SimpleStringProperty(this, "adresKorespGln", "");

    // rejestr
    private final StringProperty rejestrPelnaNazwa = new SimpleStringProperty(this, "rejestrPelnaNazwa", "");
    private final StringProperty rejestrKrs = new SimpleStringProperty(this, "rejestrKrs", "");
    private final StringProperty rejestrRegon = new SimpleStringProperty(this, "rejestrRegon", "");
    private final StringProperty rejestrBdo = new SimpleStringProperty(this, "rejestrBdo", "");

    private final ListProperty<KontaBankowe> kontaBankowe = new SimpleListProperty<>(this, "kontaBankowe", FXCollections.observableArrayList());

    public String getNip() {
        return nip.get();
    }

    public void setNip(String value) {
        nip.set(value);
    }

    public StringProperty nipProperty() {
        return nip;
    }

    public String getNazwa() {
        return nazwa.get();
    }

    public void setNazwa(String value) {
        nazwa.set(value);
    }

    public StringProperty nazwaProperty() {
        return nazwa;
    }

    public String getSciezkaKluczaPrywatnego() {
        return sciezkaKluczaPrywatnego.get();
    }

    public void setSciezkaKluczaPrywatnego(String value) {
        sciezkaKluczaPrywatnego.set(value);
    }

    public StringProperty sciezkaKluczaPrywatnegoProperty() {
        return sciezkaKluczaPrywatnego;
    }

    public String getSciezkaKluczaPublicznego() {
        return sciezkaKluczaPublicznego.get();
    }

    public void setSciezkaKluczaPublicznego(String value) {
        sciezkaKluczaPublicznego.set(value);
    }

    public StringProperty sciezkaKluczaPublicznegoProperty() {
        return sciezkaKluczaPublicznego;
    }

    public String getHasloKluczaPrywatnego() {
        return hasloKluczaPrywatnego.get();
    }

    public void setHasloKluczaPrywatnego(String value) {
        hasloKluczaPrywatnego.set(value);
    }

    public StringProperty hasloKluczaPrywatnegoProperty() {
        return hasloKluczaPrywatnego;
    }

    public String getToken() {
        return token.get();
    }

    public void setToken(String value) {
        token.set(value);
    }

    public StringProperty tokenProperty() {
        return token;
    }

    public String getPrefiksPodatnika() {
        return prefiksPodatnika.get();
    }

    public void setPrefiksPodatnika(String value) {
        prefiksPodatnika.set(value);
    }

    public StringProperty prefiksPodatnikaProperty() {
        return prefiksPodatnika;
    }

    public String getNrEori() {
        return nrEori.get();
    }

    public void setNrEori(String value) {
        nrEori.set(value);
    }

    public StringProperty nrEoriProperty() {
        return nrEori;
    }

    public Integer getIdSchematNumeracji() {
        return idSchematNumeracji.get();
    }

    public void setIdSchematNumeracji(Integer value) {
        idSchematNumeracji.set(value);
    }

    public ObjectProperty<Integer> idSchematNumeracjiProperty() {
        return idSchematNumeracji;
    }

    public Integer getStatusInfoPodatnika() {
        return statusInfoPodatnika.get();
    }

    public void setStatusInfoPodatnika(Integer value) {
        statusInfoPodatnika.set(value);
    }

    public ObjectProperty<Integer> statusInfoPodatnikaProperty() {
        return statusInfoPodatnika;
    }

    public String getEmail() {
        return email.get();
    }

    public void setEmail(String value) {
        email.set(value);
    }

    public StringProperty emailProperty() {
        return email;
    }

    public String getTelefon() {
        return telefon.get();
    }

    public void setTelefon(String value) {
        telefon.set(value);
    }

    public StringProperty telefonProperty() {
        return telefon;
    }

    public String getStopkaFaktury() {
        return stopkaFaktury.get();
    }

    public void setStopkaFaktury(String value) {
        stopkaFaktury.set(value);
    }

    public StringProperty stopkaFakturyProperty() {
        return stopkaFaktury;
    }

    public Integer getDomyslnaFormaPlatnosci() {
        return domyslnaFormaPlatnosci.get();
    }

    public void setDomyslnaFormaPlatnosci(Integer value) {
        domyslnaFormaPlatnosci.set(value);
    }

    public ObjectProperty<Integer> domyslnaFormaPlatnosciProperty() {
        return domyslnaFormaPlatnosci;
    }

    public byte[] getLogo() {
        return logo.get();
    }

    public void setLogo(byte[] value) {
        logo.set(value);
    }

    public ObjectProperty<byte[]> logoProperty() {
        return logo;
    }

    public String getAdresKodKraju() {
        return adresKodKraju.get();
    }

    public void setAdresKodKraju(String value) {
        adresKodKraju.set(value);
    }

    public StringProperty adresKodKrajuProperty() {
        return adresKodKraju;
    }

    public String getAdresL1() {
        return adresL1.get();
    }

    public void setAdresL1(String value) {
        adresL1.set(value);
    }

    public StringProperty adresL1Property() {
        return adresL1;
    }

    public String getAdresL2() {
        return adresL2.get();
    }

    public void setAdresL2(String value) {
        adresL2.set(value);
    }

    public StringProperty adresL2Property() {
        return adresL2;
    }

    public String getAdresGln() {
        return adresGln.get();
    }

    public void setAdresGln(String value) {
        adresGln.set(value);
    }

    public StringProperty adresGlnProperty() {
        return adresGln;
    }

    public String getAdresKorespKodKraju() {
        return adresKorespKodKraju.get();
    }

    public void setAdresKorespKodKraju(String value) {
        adresKorespKodKraju.set(value);
    }

    public StringProperty adresKorespKodKrajuProperty() {
        return adresKorespKodKraju;
    }

    public String getAdresKorespL1() {
        return adresKorespL1.get();
    }

    public void setAdresKorespL1(String value) {
        adresKorespL1.set(value);
    }

    public StringProperty adresKorespL1Property() {
        return adresKorespL1;
    }

    public String getAdresKorespL2() {
        return adresKorespL2.get();
    }

    public void setAdresKorespL2(String value) {
        adresKorespL2.set(value);
    }

    public StringProperty adresKorespL2Property() {
        return adresKorespL2;
    }

    public String getAdresKorespGln() {
        return adresKorespGln.get();
    }

    public void setAdresKorespGln(String value) {
        adresKorespGln.set(value);
    }

    public StringProperty adresKorespGlnProperty() {
        return adresKorespGln;
    }

    public List<KontaBankowe> getKontaBankowe() {
        return kontaBankowe.get();
    }

    public void setKontaBankowe(List<KontaBankowe> kontaBankowe) {
        if (kontaBankowe != null)
            this.kontaBankowe.set(FXCollections.observableArrayList(kontaBankowe));
        else
            this.kontaBankowe.set(FXCollections.observableArrayList());
    }

    public ListProperty<KontaBankowe> kontaBankoweProperty() {
        return kontaBankowe;
    }

    public String getRejestrPelnaNazwa() {
        return rejestrPelnaNazwa.get();
    }

    public void setRejestrPelnaNazwa(String value) {
        rejestrPelnaNazwa.set(value);
    }

    public StringProperty rejestrPelnaNazwaProperty() {
        return rejestrPelnaNazwa;
    }

    public String getRejestrKrs() {
        return rejestrKrs.get();
    }

    public void setRejestrKrs(String value) {
        rejestrKrs.set(value);
    }

    public StringProperty rejestrKrsProperty() {
        return rejestrKrs;
    }

    public String getRejestrRegon() {
        return rejestrRegon.get();
    }

    public void setRejestrRegon(String value) {
        rejestrRegon.set(value);
    }

    public StringProperty rejestrRegonProperty() {
        return rejestrRegon;
    }

    public String getRejestrBdo() {
        return rejestrBdo.get();
    }

    public void setRejestrBdo(String value) {
        rejestrBdo.set(value);
    }

    public StringProperty rejestrBdoProperty() {
        return rejestrBdo;
    }

    @Override
    public String toString() {
        return "%s (%s)".formatted(getNazwa(), getNip());
    }

    // Compares property values, not the property objects themselves
    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Kontekst other))
            return false;
        if (!other.canEqual(this))
            return false;
        return Objects.equals(getNip(), other.getNip())
                && Objects.equals(getNazwa(), other.getNazwa())
                && Objects.equals(getSciezkaKluczaPrywatnego(), other.getSciezkaKluczaPrywatnego())
                && Objects.equals(getSciezkaKluczaPublicznego(), other.getSciezkaKluczaPublicznego())
                && Objects.equals(getHasloKluczaPrywatnego(), other.getHasloKluczaPrywatnego())
                && Objects.equals(getToken(), other.getToken())
                && Objects.equals(getPrefiksPodatnika(), other.getPrefiksPodatnika())
                && Objects.equals(getNrEori(), other.getNrEori())
                && Objects.equals(getIdSchematNumeracji(), other.getIdSchematNumeracji())
                && Objects.equals(getStatusInfoPodatnika(), other.getStatusInfoPodatnika())
                && Objects.equals(getEmail(), other.getEmail())
                && Objects.equals(getTelefon(), other.getTelefon())
                && Objects.equals(getStopkaFaktury(), other.getStopkaFaktury())
                && Objects.equals(getDomyslnaFormaPlatnosci(), other.getDomyslnaFormaPlatnosci())
                && Arrays.equals(getLogo(), other.getLogo())
                && Objects.equals(getAdresKodKraju(), other.getAdresKodKraju())
                && Objects.equals(getAdresL1(), other.getAdresL1())
                && Objects.equals(getAdresL2(), other.getAdresL2())
                && Objects.equals(getAdresGln(), other.getAdresGln())
                && Objects.equals(getAdresKorespKodKraju(), other.getAdresKorespKodKraju())
                && Objects.equals(getAdresKorespL1(), other.getAdresKorespL1())
                && Objects.equals(getAdresKorespL2(), other.getAdresKorespL2())
                && Objects.equals(getAdresKorespGln(), other.getAdresKorespGln())
                && Objects.equals(getRejestrPelnaNazwa(), other.getRejestrPelnaNazwa())
                && Objects.equals(getRejestrKrs(), other.getRejestrKrs())
                && Objects.equals(getRejestrRegon(), other.getRejestrRegon())
                && Objects.equals(getRejestrBdo(), other.getRejestrBdo())
                && Objects.equals(getKontaBankowe(), other.getKontaBankowe());
    }

    @Generated
    protected boolean canEqual(Object other) {
        return other instanceof Kontekst;
    }

    @Override
    @Generated
    public int hashCode() {
        int result = 1;
        result = result * 59 + hash(getNip());
        result = result * 59 + hash(getNazwa());
        result = result * 59 + hash(getSciezkaKluczaPrywatnego());
        result = result * 59 + hash(getSciezkaKluczaPublicznego());
        result = result * 59 + hash(getHasloKluczaPrywatnego());
        result = result * 59 + hash(getToken());
        result = result * 59 + hash(getPrefiksPodatnika());
        result = result * 59 + hash(getNrEori());
        result = result * 59 + hash(getIdSchematNumeracji());
        result = result * 59 + hash(getStatusInfoPodatnika());
        result = result * 59 + hash(getEmail());
        result = result * 59 + hash(getTelefon());
        result = result * 59 + hash(getStopkaFaktury());
        result = result * 59 + hash(getDomyslnaFormaPlatnosci());
        result = result * 59 + Arrays.hashCode(getLogo());
        result = result * 59 + hash(getAdresKodKraju());
        result = result * 59 + hash(getAdresL1());
        result = result * 59 + hash(getAdresL2());
        result = result * 59 + hash(getAdresGln());
        result = result * 59 + hash(getAdresKorespKodKraju());
        result = result * 59 + hash(getAdresKorespL1());
        result = result * 59 + hash(getAdresKorespL2());
        result = result * 59 + hash(getAdresKorespGln());
        result = result * 59 + hash(getRejestrPelnaNazwa());
        result = result * 59 + hash(getRejestrKrs());
        result = result * 59 + hash(getRejestrRegon());
        result = result * 59 + hash(getRejestrBdo());
        result = result * 59 + hash(getKontaBankowe());
        return result;
    }

    // null values hash to 43
    private static int hash(Object value) {
        return value == null ? 43 : value.hashCode();
    }
}
