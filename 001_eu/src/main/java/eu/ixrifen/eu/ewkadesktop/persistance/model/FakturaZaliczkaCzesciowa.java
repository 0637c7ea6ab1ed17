/*
 * Groups a date and two decimal amounts in observable JavaFX object properties, so a form can bind
 * to them. There is no explicit constructor, and all three values start as null. Callers must
 * handle a null date or amount before doing arithmetic or comparisons.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class FakturaZaliczkaCzesciowa {
	private final ObjectProperty<LocalDate> p6Z = new SimpleObjectProperty<>(this, "p6Z");
	/**
	 * BigDecimal keeps the amount exact and avoids the rounding of floating point.
	 */
	private final ObjectProperty<BigDecimal> p15Z = new SimpleObjectProperty<>(this, "p15Z");
	private final ObjectProperty<BigDecimal> kursWalutyZW = new SimpleObjectProperty<>(this, "kursWalutyZW");

	public LocalDate getP6Z() {
		return p6Z.get();
	}

	public void setP6Z(LocalDate value) {
		this.p6Z.set(value);
	}

	public ObjectProperty<LocalDate> p6ZProperty() {
		return p6Z;
	}

	public BigDecimal getP15Z() {
		return p15Z.get();
	}

	public void setP15Z(BigDecimal value) {
		this.p15Z.set(value);
	}

	public ObjectProperty<BigDecimal> p15ZProperty() {
		return p15Z;
	}

	public BigDecimal getKursWalutyZW() {
		return kursWalutyZW.get();
	}

	public void setKursWalutyZW(BigDecimal value) {
		this.kursWalutyZW.set(value);
	}

	public ObjectProperty<BigDecimal> kursWalutyZWProperty() {
		return kursWalutyZW;
	}
}
