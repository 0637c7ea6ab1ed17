/*
 * Holds one numbering counter as JavaFX observable properties, so UI controls can bind to each
 * field and be notified when it changes. Each field has a getter, a setter and a property accessor
 * that all act on the same property instance. Only dyskryminator and ostatniaWartosc have
 * defaults; the rest start as null.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class LicznikNumeracji {
  /**
   * Each property is created with this object as its bean and the field's own name, so getBean()
   * and getName() on it identify the owner and the field.
   */
  private final ObjectProperty<Integer> idSchematu = new SimpleObjectProperty<>(this, "idSchematu");
  private final StringProperty nip = new SimpleStringProperty(this, "nip");
  /**
   * Defaults to "MAIN" when the object comes from the no-argument constructor.
   */
  private final StringProperty dyskryminator =
      new SimpleStringProperty(this, "dyskryminator", "MAIN");
  private final ObjectProperty<Integer> rok = new SimpleObjectProperty<>(this, "rok");
  private final ObjectProperty<Integer> miesiac = new SimpleObjectProperty<>(this, "miesiac");
  /**
   * Starts at 0 until a value is set.
   */
  private final ObjectProperty<Integer> ostatniaWartosc =
      new SimpleObjectProperty<>(this, "ostatniaWartosc", 0);

  /**
   * Keeps the "MAIN" and 0 defaults and leaves the other four fields null.
   */
  public LicznikNumeracji() {}

  /**
   * Every argument goes through its setter, so passing null for dyskryminator or ostatniaWartosc
   * replaces the "MAIN" or 0 default with null.
   */
  public LicznikNumeracji(
      Integer idSchematu,
      String nip,
      String dyskryminator,
      Integer rok,
      Integer miesiac,
      Integer ostatniaWartosc) {
    setIdSchematu(idSchematu);
    setNip(nip);
    setDyskryminator(dyskryminator);
    setRok(rok);
    setMiesiac(miesiac);
    setOstatniaWartosc(ostatniaWartosc);
  }

  public Integer getIdSchematu() {
    return idSchematu.get();
  }

  public void setIdSchematu(Integer v) {
    idSchematu.set(v);
  }

  public ObjectProperty<Integer> idSchematuProperty() {
    return idSchematu;
  }

  public String getNip() {
    return nip.get();
  }

  public void setNip(String v) {
    nip.set(v);
  }

  public StringProperty nipProperty() {
    return nip;
  }

  public String getDyskryminator() {
    return dyskryminator.get();
  }

  public void setDyskryminator(String v) {
    dyskryminator.set(v);
  }

  public StringProperty dyskryminatorProperty() {
    return dyskryminator;
  }

  public Integer getRok() {
    return rok.get();
  }

  public void setRok(Integer v) {
    rok.set(v);
  }

  public ObjectProperty<Integer> rokProperty() {
    return rok;
  }

  public Integer getMiesiac() {
    return miesiac.get();
  }

  public void setMiesiac(Integer v) {
    miesiac.set(v);
  }

  public ObjectProperty<Integer> miesiacProperty() {
    return miesiac;
  }

  public Integer getOstatniaWartosc() {
    return ostatniaWartosc.get();
  }

  public void setOstatniaWartosc(Integer v) {
    ostatniaWartosc.set(v);
  }

  public ObjectProperty<Integer> ostatniaWartoscProperty() {
    return ostatniaWartosc;
  }
}
