/*
 * Holds one party's data (identifiers, status flags, addresses, contacts and role) as JavaFX
 * observable properties, so form controls can bind to each field and see its changes. Each field
 * has a getter, a setter and a property accessor that all work on one final property instance. The
 * jst and gv flags can also be read and written as text codes, "1" for true and "2" for false.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/** Model klasy Podmiot */
public class Podmiot {
  // Dane pomocnicze
  private final LongProperty id = new SimpleLongProperty(this, null);

  /**
   * In the (bean, name) constructor the second argument is the property's name, not its value. So
   * kontekst and every other string or object field declared with "" here starts as null, not as
   * an empty string, and readers must allow for null.
   */
  private final StringProperty kontekst = new SimpleStringProperty(this, "");

  // Identyfikator (NIP)
  private final StringProperty nip = new SimpleStringProperty(this, "");

  // Flagi statusu
  private final BooleanProperty
      jst = // Podmiot jednostki samorządu terytorialnego
      new SimpleBooleanProperty(this, "jst", false);

  /**
   * Named "gv" and starts false; getGvCode and setGvFromCode turn it into a code and back.
   */
  private final BooleanProperty
      gv = // Podmiot jest członkiem grupy VAT
      new SimpleBooleanProperty(this, "gv", false);

  // Dane podstawowe
  private final StringProperty nazwa = new SimpleStringProperty(this, "");

  // Numery identyfikacyjne
  private final StringProperty prefiksUE = new SimpleStringProperty(this, "");

  /**
   * Starts null, as do the other identifier strings in this group.
   */
  private final StringProperty nrVatUE = new SimpleStringProperty(this, "");
  private final StringProperty nrEori = new SimpleStringProperty(this, "");
  private final StringProperty nrID = new SimpleStringProperty(this, ""); // Zagraniczny identyfikator podatkowy
  private final StringProperty kodKrajuNadaniaTIN = new SimpleStringProperty(this, "");
  private final StringProperty idWew = new SimpleStringProperty(this, ""); // Identyfikator wewnętrzny
  // Brak identyfikatora
  private final BooleanProperty brakID = new SimpleBooleanProperty(this, "", false);

  // Dane adresowe
  private final StringProperty adresKodKraju = new SimpleStringProperty(this, "");

  /**
   * Address lines start null until set.
   */
  private final StringProperty adresL1 = new SimpleStringProperty(this, ""); // Wiersz adresu 1
  private final StringProperty adresL2 = new SimpleStringProperty(this, ""); // Wiersz adresu 2
  private final StringProperty adresGln = new SimpleStringProperty(this, ""); // Adres GLN

  // Dane adresu korespondencyjnego
  private final StringProperty adresKorespKodKraju = new SimpleStringProperty(this, "");

  private final StringProperty adresKorespL1 = new SimpleStringProperty(this, "");
  private final StringProperty adresKorespL2 = new SimpleStringProperty(this, "");
  private final StringProperty adresKorespGln = new SimpleStringProperty(this, "");

  // Dane kontaktowe
  private final StringProperty email = new SimpleStringProperty(this, "");

  private final StringProperty telefon = new SimpleStringProperty(this, "");

  // Dane referencyjne
  private final StringProperty nrKlienta = new SimpleStringProperty(this, "");

  private final StringProperty idNabywcy = new SimpleStringProperty(this, "");

  /**
   * Although it has the name "rola", it still has no initial value, so getRola returns null until
   * it is set.
   */
  private final StringProperty rola = new SimpleStringProperty(this, "rola"); // Rola podmiotu

  private final StringProperty opisRoliInnej =
      new SimpleStringProperty(this, ""); // Opis roli innej
  /**
   * Holds null until set, so getUdzial can return null.
   */
  private final ObjectProperty<BigDecimal> udzial =
      new SimpleObjectProperty<>(this, ""); // Udział
  /**
   * A boxed Integer that starts null; unboxing it into an int before it is set throws
   * NullPointerException.
   */
  private final ObjectProperty<Integer> statusInfoPodatnika =
      new SimpleObjectProperty<>(this, ""); // Status podatnika

  // Getters and Setters
  public String getKontekst() {
    return kontekst.get();
  }

  public void setKontekst(String kontekst) {
    // If a control has bound this property one way with bind(), calling the setter throws a
    // RuntimeException; a bidirectional binding accepts it.
    this.kontekst.set(kontekst);
  }

  public StringProperty kontekstProperty() {
    // Returns the same instance on every call, so listeners and bindings attached to it stay valid
    // for the life of this object.
    return kontekst;
  }

  public long getId() {
    // The id property was built with a null name and no initial value, so this returns 0 until
    // setId is called; being a primitive long, it is never null.
    return id.get();
  }

  public void setId(long id) {
    this.id.set(id);
  }

  public LongProperty idProperty() {
    return id;
  }

  public String getNip() {
    return nip.get();
  }

  public void setNip(String value) {
    nip.set(value);
  }

  public StringProperty nipProperty() {
    return nip;
  }

  // JST - BooleanProperty (kod: true = "1", false = "2")
  public boolean isJst() {
    return jst.get();
  }

  public void setJst(boolean jst) {
    this.jst.set(jst);
  }

  public javafx.beans.property.BooleanProperty jstProperty() {
    return jst;
  }

  public String getJstCode() {
    // Never returns null: true gives "1" and false gives "2".
    return jst.get() ? "1" : "2";
  }

  // Ustawia flagę z kodu tekstowego ("1" = true)
  public void setJstFromCode(String code) {
    // Only "1" sets the flag. null, "2", "0", "" and any other text all clear it, and
    // equalsIgnoreCase changes nothing for a digit. Passing the result of getJstCode back in
    // restores the same flag.
    boolean val = code != null && code.equalsIgnoreCase("1");
    jst.set(val);
  }

  // GV - BooleanProperty (kod: true = "1", false = "2")
  public boolean isGv() {
    return gv.get();
  }

  public void setGv(boolean gv) {
    this.gv.set(gv);
  }

  public javafx.beans.property.BooleanProperty gvProperty() {
    return gv;
  }

  public String getGvCode() {
    return gv.get() ? "1" : "2";
  }

  // Ustawia flagę z kodu tekstowego ("1" = true)
  public void setGvFromCode(String code) {
    // Same rule as setJstFromCode: only "1" sets the flag, and any other value, including null,
    // clears it.
    boolean val = code != null && code.equalsIgnoreCase("1");
    gv.set(val);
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

  public String getPrefiksUE() {
    return prefiksUE.get();
  }

  public void setPrefiksUE(String value) {
    prefiksUE.set(value);
  }

  public StringProperty prefiksUEProperty() {
    return prefiksUE;
  }

  public String getNrVatUE() {
    return nrVatUE.get();
  }

  public void setNrVatUE(String value) {
    nrVatUE.set(value);
  }

  public StringProperty nrVatUEProperty() {
    return nrVatUE;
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

  public String getNrID() {
    return nrID.get();
  }

  public void setNrID(String value) {
    nrID.set(value);
  }

  public StringProperty nrIDProperty() {
    return nrID;
  }

  public String getKodKrajuNadaniaTIN() {
    return kodKrajuNadaniaTIN.get();
  }

  public void setKodKrajuNadaniaTIN(String value) {
    kodKrajuNadaniaTIN.set(value);
  }

  public StringProperty kodKrajuNadaniaTINProperty() {
    return kodKrajuNadaniaTIN;
  }

  public String getIdWew() {
    return idWew.get();
  }

  public void setIdWew(String value) {
    idWew.set(value);
  }

  public StringProperty idWewProperty() {
    return idWew;
  }

  public boolean isBrakID() {
    // Starts false. The property's name is "" and its value is set explicitly.
    return brakID.get();
  }

  public void setBrakID(boolean value) {
    brakID.set(value);
  }

  public BooleanProperty brakIDProperty() {
    return brakID;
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

  public String getNrKlienta() {
    return nrKlienta.get();
  }

  public void setNrKlienta(String value) {
    nrKlienta.set(value);
  }

  public StringProperty nrKlientaProperty() {
    return nrKlienta;
  }

  public String getIdNabywcy() {
    return idNabywcy.get();
  }

  public void setIdNabywcy(String value) {
    idNabywcy.set(value);
  }

  public StringProperty idNabywcyProperty() {
    return idNabywcy;
  }

  public String getRola() {
    return rola.get();
  }

  public void setRola(String value) {
    rola.set(value);
  }

  public StringProperty rolaProperty() {
    return rola;
  }

  public String getOpisRoliInnej() {
    return opisRoliInnej.get();
  }

  public void setOpisRoliInnej(String value) {
    opisRoliInnej.set(value);
  }

  public StringProperty opisRoliInnejProperty() {
    return opisRoliInnej;
  }

  public BigDecimal getUdzial() {
    // May be null, because udzial has no initial value.
    return udzial.get();
  }

  public void setUdzial(BigDecimal value) {
    udzial.set(value);
  }

  public ObjectProperty<BigDecimal> udzialProperty() {
    return udzial;
  }

  public Integer getStatusInfoPodatnika() {
    // May be null; see the note on statusInfoPodatnika before unboxing it.
    return statusInfoPodatnika.get();
  }

  public void setStatusInfoPodatnika(Integer value) {
    statusInfoPodatnika.set(value);
  }

  public ObjectProperty<Integer> statusInfoPodatnikaProperty() {
    return statusInfoPodatnika;
  }
}
