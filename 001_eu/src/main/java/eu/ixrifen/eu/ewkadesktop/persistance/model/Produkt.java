/*
 * Holds one product or invoice line (codes, unit, quantity, net price, currency, VAT rate and GTU
 * code) as JavaFX observable properties for UI binding. Each field has a getter, a setter and a
 * property accessor. The properties are built without a bean or a name, so the string fields start
 * as "" while the two BigDecimal fields start as null.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Produkt {
  /**
   * Starts at 0 until setId is called; getId returns a primitive, so it is never null.
   */
  private LongProperty id = new SimpleLongProperty(); // ID produktu w bazie danych
  /**
   * The one-argument constructor sets the initial value, so this string and the others below start
   * empty, not null.
   */
  private StringProperty kontekst = new SimpleStringProperty(""); // Kontekst

  private StringProperty nazwa = new SimpleStringProperty("");
  private StringProperty indeks = new SimpleStringProperty("");
  private StringProperty gtin = new SimpleStringProperty("");
  private StringProperty pkwiu = new SimpleStringProperty("");
  private StringProperty cn = new SimpleStringProperty("");
  private StringProperty pkob = new SimpleStringProperty("");
  private StringProperty jednostkaMiary =
      new SimpleStringProperty("");
  /**
   * Quantity starts null; code that does arithmetic on getIlosc must check for null first.
   */
  private ObjectProperty<BigDecimal> ilosc =
      new SimpleObjectProperty<>(null);
  /**
   * Net price starts null, like ilosc.
   */
  private ObjectProperty<BigDecimal> cenaNetto =
      new SimpleObjectProperty<>(null);
  /**
   * Starts as an empty string, not null, so an unset currency reads as "".
   */
  private StringProperty waluta = new SimpleStringProperty("");

  private StringProperty stawkaVat = new SimpleStringProperty("");
  private StringProperty kodGtu = new SimpleStringProperty("");

  // Getters and Setters
  public long getId() {
    return id.get();
  }

  public void setId(long id) {
    this.id.set(id);
  }

  public LongProperty idProperty() {
    return id;
  }

  public String getKontekst() {
    return kontekst.get();
  }

  public void setKontekst(String kontekst) {
    this.kontekst.set(kontekst);
  }

  public StringProperty kontekstProperty() {
    return kontekst;
  }

  public String getWaluta() {
    return waluta.get();
  }

  public void setWaluta(String waluta) {
    this.waluta.set(waluta);
  }

  public StringProperty walutaProperty() {
    return waluta;
  }

  public String getPkob() {
    return pkob.get();
  }

  public void setPkob(String pkob) {
    this.pkob.set(pkob);
  }

  public StringProperty pkobProperty() {
    return pkob;
  }

  public String getNazwa() {
    return nazwa.get();
  }

  public void setNazwa(String nazwa) {
    this.nazwa.set(nazwa);
  }

  public StringProperty nazwaProperty() {
    return nazwa;
  }

  public String getIndeks() {
    return indeks.get();
  }

  public void setIndeks(String indeks) {
    this.indeks.set(indeks);
  }

  public StringProperty indeksProperty() {
    return indeks;
  }

  public String getGtin() {
    return gtin.get();
  }

  public void setGtin(String gtin) {
    this.gtin.set(gtin);
  }

  public StringProperty gtinProperty() {
    return gtin;
  }

  public String getPkwiu() {
    return pkwiu.get();
  }

  public void setPkwiu(String pkwiu) {
    this.pkwiu.set(pkwiu);
  }

  public StringProperty pkwiuProperty() {
    return pkwiu;
  }

  public String getCn() {
    return cn.get();
  }

  public void setCn(String cn) {
    this.cn.set(cn);
  }

  public StringProperty cnProperty() {
    return cn;
  }

  public String getJednostkaMiary() {
    return jednostkaMiary.get();
  }

  public void setJednostkaMiary(String jednostkaMiary) {
    this.jednostkaMiary.set(jednostkaMiary);
  }

  public StringProperty jednostkaMiaryProperty() {
    return jednostkaMiary;
  }

  public BigDecimal getIlosc() {
    // Returns null until a quantity is set.
    return ilosc.get();
  }

  public void setIlosc(BigDecimal ilosc) {
    // Fires change listeners on iloscProperty. It throws a RuntimeException if the property has
    // been bound one way with bind().
    this.ilosc.set(ilosc);
  }

  public ObjectProperty<BigDecimal> iloscProperty() {
    // Returns the same instance on every call, so bindings attached to it stay valid for the life
    // of this object.
    return ilosc;
  }

  public BigDecimal getCenaNetto() {
    // Returns null until a price is set.
    return cenaNetto.get();
  }

  public void setCenaNetto(BigDecimal cenaNetto) {
    this.cenaNetto.set(cenaNetto);
  }

  public ObjectProperty<BigDecimal> cenaNettoProperty() {
    return cenaNetto;
  }

  public String getStawkaVat() {
    return stawkaVat.get();
  }

  public void setStawkaVat(String stawkaVat) {
    this.stawkaVat.set(stawkaVat);
  }

  public StringProperty stawkaVatProperty() {
    return stawkaVat;
  }

  public String getKodGtu() {
    return kodGtu.get();
  }

  public void setKodGtu(String kodGtu) {
    this.kodGtu.set(kodGtu);
  }

  public StringProperty kodGtuProperty() {
    return kodGtu;
  }
}
