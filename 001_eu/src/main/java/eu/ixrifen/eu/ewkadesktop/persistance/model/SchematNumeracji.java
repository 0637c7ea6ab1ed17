/*
 * Holds one numbering scheme (id, name, pattern, reset strategy and fiscal-year start) as JavaFX
 * observable properties, each created with this object as bean and its field name. Each field has
 * a getter, a setter and a property accessor on one final instance. All fields start null except
 * startRokuFinansowego, which starts at 1.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import eu.ixrifen.eu.ewkadesktop.enums.StrategiaResetu;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class SchematNumeracji {
  /**
   * A boxed Integer, so getId returns null until an id is set.
   */
  private final ObjectProperty<Integer> id = new SimpleObjectProperty<>(this, "id");
  private final StringProperty nazwa = new SimpleStringProperty(this, "nazwa");
  private final StringProperty wzor = new SimpleStringProperty(this, "wzor");
  /**
   * Starts null, so code reading the strategy must handle a scheme that has none set.
   */
  private final ObjectProperty<StrategiaResetu> strategiaResetu =
      new SimpleObjectProperty<>(this, "strategiaResetu");
  /**
   * Defaults to 1 through the three-argument constructor, which takes bean, name and initial
   * value.
   */
  private final ObjectProperty<Integer> startRokuFinansowego =
      new SimpleObjectProperty<>(this, "startRokuFinansowego", 1);

  public Integer getId() {
    return id.get();
  }

  public void setId(Integer v) {
    id.set(v);
  }

  public ObjectProperty<Integer> idProperty() {
    return id;
  }

  public String getNazwa() {
    return nazwa.get();
  }

  public void setNazwa(String v) {
    nazwa.set(v);
  }

  public StringProperty nazwaProperty() {
    return nazwa;
  }

  public String getWzor() {
    return wzor.get();
  }

  public void setWzor(String v) {
    wzor.set(v);
  }

  public StringProperty wzorProperty() {
    return wzor;
  }

  public StrategiaResetu getStrategiaResetu() {
    return strategiaResetu.get();
  }

  public void setStrategiaResetu(StrategiaResetu v) {
    strategiaResetu.set(v);
  }

  public ObjectProperty<StrategiaResetu> strategiaResetuProperty() {
    return strategiaResetu;
  }

  public Integer getStartRokuFinansowego() {
    // Returns 1 unless a setter has changed it; passing null to setStartRokuFinansowego makes this
    // return null.
    return startRokuFinansowego.get();
  }

  public void setStartRokuFinansowego(Integer v) {
    startRokuFinansowego.set(v);
  }

  public ObjectProperty<Integer> startRokuFinansowegoProperty() {
    return startRokuFinansowego;
  }
}
