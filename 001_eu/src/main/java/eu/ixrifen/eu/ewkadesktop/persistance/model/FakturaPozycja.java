/*
 * Holds one row's fields as JavaFX properties, each created with this object as bean and its field
 * name as property name, so UI controls can bind to them and listeners fire on every set. Several
 * values are paired with a boolean emit flag that the class stores but does not itself read. The
 * flag defaults differ: true for ilosc and cenaNetto, false for the rest. setCenaBrutto is the
 * only setter that changes a flag by itself, and kwotyNieznane is a plain field outside the
 * property system.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Object and string properties start null, id and fakturaId start at 0, and boolean properties
 * take the default given in their constructor; no setter validates a value or checks it against
 * another.
 */
public class FakturaPozycja {
	
    /**
     * A LongProperty cannot hold null, so an unset id reads as 0, and 0 is the only sign that no
     * id has been assigned.
     */
    private final LongProperty id = new SimpleLongProperty(this, "id");
    /**
     * Also starts at 0 and is not linked to any other object here; keeping it in step with the
     * owning record rests on callers.
     */
    private final LongProperty fakturaId = new SimpleLongProperty(this, "fakturaId");
    /**
     * Text identifier kept apart from the numeric id; nothing here generates or checks it, so it
     * stays null until set.
     */
    private final StringProperty uuId = new SimpleStringProperty(this, "uuId");
    /**
     * Boxed Integer, so unlike id it can be null; unboxing getNrWierszaFa into an int while unset
     * throws NullPointerException.
     */
    private final ObjectProperty<Integer> nrWierszaFa = new SimpleObjectProperty<Integer>(this, "nrWierszaFa");
    /**
     * Same nullable Integer pattern as nrWierszaFa, with no ordering or uniqueness enforced
     * between rows.
     */
    private final ObjectProperty<Integer> kolejnoscZrodla = new SimpleObjectProperty<Integer>(this, "kolejnoscZrodla");
    /**
     * Nullable date; whether it is marked is held separately in emitDataDostawy rather than
     * inferred from null.
     */
    private final ObjectProperty<LocalDate> dataDostawy = new SimpleObjectProperty<>(this, "dataDostawy");
    /**
     * Starts false, and setDataDostawy leaves it alone, so a set date stays unmarked until
     * setEmitDataDostawy is called.
     */
    private final BooleanProperty emitDataDostawy = new SimpleBooleanProperty(this, "emitDataDostawy", false);
    private final StringProperty nazwa = new SimpleStringProperty(this, "nazwa");
    private final StringProperty indeks = new SimpleStringProperty(this, "indeks");
    private final StringProperty gtin = new SimpleStringProperty(this, "gtin");
    private final StringProperty pkwiu = new SimpleStringProperty(this, "pkwiu");
    private final StringProperty cn = new SimpleStringProperty(this, "cn");
    private final StringProperty pkob = new SimpleStringProperty(this, "pkob");
    private final StringProperty jednostkaMiary = new SimpleStringProperty(this, "jednostkaMiary");
    /**
     * Amounts are kept as BigDecimal with whatever scale the caller passed; the class applies no
     * rounding anywhere.
     */
    private final ObjectProperty<BigDecimal> ilosc = new SimpleObjectProperty<>(this, "ilosc");
    /**
     * Unlike most flags this one starts true, so ilosc is marked by default even while the amount
     * itself is still null.
     */
    private final BooleanProperty emitIlosc = new SimpleBooleanProperty(this, "emitIlosc", true);
    private final ObjectProperty<BigDecimal> cenaNetto = new SimpleObjectProperty<>(this, "cenaNetto");
    /**
     * Also starts true, while the matching flag for cenaBrutto starts false and is only switched
     * on by setCenaBrutto or an explicit call.
     */
    private final BooleanProperty emitCenaNetto = new SimpleBooleanProperty(this, "emitCenaNetto", true);
    private final ObjectProperty<BigDecimal> cenaBrutto = new SimpleObjectProperty<>(this, "cenaBrutto");
    private final BooleanProperty emitCenaBrutto = new SimpleBooleanProperty(this, "emitCenaBrutto", false);
    /**
     * kwotaOpustu has no emit flag, unlike the neighbouring amounts.
     */
    private final ObjectProperty<BigDecimal> kwotaOpustu = new SimpleObjectProperty<>(this, "kwotaOpustu");
    private final ObjectProperty<BigDecimal> wartoscNetto = new SimpleObjectProperty<>(this, "wartoscNetto");
    /**
     * Both value flags start false and no value setter turns them on, so only their own setters or
     * a binding can change them.
     */
    private final BooleanProperty emitWartoscNetto = new SimpleBooleanProperty(this, "emitWartoscNetto", false);
    private final ObjectProperty<BigDecimal> wartoscBrutto = new SimpleObjectProperty<>(this, "wartoscBrutto");
    private final BooleanProperty emitWartoscBrutto = new SimpleBooleanProperty(this, "emitWartoscBrutto", false);
    private final ObjectProperty<BigDecimal> kwotaVat = new SimpleObjectProperty<>(this, "kwotaVat");
    /**
     * Plain boolean, not a property: it defaults to false, its changes fire no listeners and it
     * cannot be bound.
     */
    private boolean kwotyNieznane;
    /**
     * Starts false, and setKwotaVat does not change it.
     */
    private final BooleanProperty emitKwotaVat = new SimpleBooleanProperty(this, "emitKwotaVat", false);
    /**
     * The rate is held as text, while stawkaVatXII below is a BigDecimal; neither is converted
     * into the other here.
     */
    private final StringProperty stawkaVat = new SimpleStringProperty(this, "stawkaVat");
    /**
     * Nullable decimal, stored independently of stawkaVat.
     */
    private final ObjectProperty<BigDecimal> stawkaVatXII = new SimpleObjectProperty<>(this, "stawkaVatXII");
    
            /**
             * Defaults to false and changes only through setZalacznik15 or its property.
             */
            private final BooleanProperty zalacznik15 = new SimpleBooleanProperty(this, "zalacznik15", false);
    private final ObjectProperty<BigDecimal> kwotaAkcyzy = new SimpleObjectProperty<>(this, "kwotaAkcyzy");
    private final StringProperty kodGtu = new SimpleStringProperty(this, "kodGtu");
    private final StringProperty procedura = new SimpleStringProperty(this, "procedura");
    /**
     * kursWaluty and waluta are separate properties, with no check that a rate is present when
     * waluta is set.
     */
    private final ObjectProperty<BigDecimal> kursWaluty = new SimpleObjectProperty<>(this, "kursWaluty");
    private final BooleanProperty stanPrzed = new SimpleBooleanProperty(this, "stanPrzed", false);
    private final StringProperty waluta = new SimpleStringProperty(this, "waluta");
    
    /**
     * Returns the primitive, so an unset id reads as 0.
     */
    public long getId() { return id.get(); }
    public void setId(long value) { id.set(value); }
    public LongProperty idProperty() { return id; }
    
    public long getFakturaId() { return fakturaId.get(); }
    public void setFakturaId(long value) { fakturaId.set(value); }
    public LongProperty fakturaIdProperty() { return fakturaId; }

    public String getUuId() { return uuId.get(); }
    public void setUuId(String value) { uuId.set(value); }
    public StringProperty uuIdProperty() { return uuId; }

    /**
     * May return null; see the field.
     */
    public Integer getNrWierszaFa() { return nrWierszaFa.get(); }
    public void setNrWierszaFa(Integer value) { nrWierszaFa.set(value); }
    public ObjectProperty<Integer> nrWierszaFaProperty() { return nrWierszaFa; }

    public Integer getKolejnoscZrodla() { return kolejnoscZrodla.get(); }
    public void setKolejnoscZrodla(Integer value) { kolejnoscZrodla.set(value); }
    public ObjectProperty<Integer> kolejnoscZrodlaProperty() { return kolejnoscZrodla; }

    public LocalDate getDataDostawy() { return dataDostawy.get(); }
    public void setDataDostawy(LocalDate value) { dataDostawy.set(value); }
    public ObjectProperty<LocalDate> dataDostawyProperty() { return dataDostawy; }
    
    public boolean isEmitDataDostawy() { return emitDataDostawy.get(); }
    public void setEmitDataDostawy(boolean emitDataDostawy) { this.emitDataDostawy.set(emitDataDostawy); }
    public BooleanProperty emitDataDostawyProperty() { return emitDataDostawy; }

    public String getNazwa() { return nazwa.get(); }
    public void setNazwa(String value) { nazwa.set(value); }
    public StringProperty nazwaProperty() { return nazwa; }

    public String getIndeks() { return indeks.get(); }
    public void setIndeks(String value) { indeks.set(value); }
    public StringProperty indeksProperty() { return indeks; }

    public String getGtin() { return gtin.get(); }
    public void setGtin(String value) { gtin.set(value); }
    public StringProperty gtinProperty() { return gtin; }

    public String getPkwiu() { return pkwiu.get(); }
    public void setPkwiu(String value) { pkwiu.set(value); }
    public StringProperty pkwiuProperty() { return pkwiu; }

    public String getCn() { return cn.get(); }
    public void setCn(String value) { cn.set(value); }
    public StringProperty cnProperty() { return cn; }

    public String getPkob() { return pkob.get(); }
    public void setPkob(String value) { pkob.set(value); }
    public StringProperty pkobProperty() { return pkob; }

    public String getJednostkaMiary() { return jednostkaMiary.get(); }
    public void setJednostkaMiary(String value) { jednostkaMiary.set(value); }
    public StringProperty jednostkaMiaryProperty() { return jednostkaMiary; }

    /**
     * Setting null leaves emitIlosc as it was, so the flag can stay true with no value behind it.
     */
    public BigDecimal getIlosc() { return ilosc.get(); }
    public void setIlosc(BigDecimal value) { ilosc.set(value);}
    public ObjectProperty<BigDecimal> iloscProperty() { return ilosc; }
    public boolean isEmitIlosc() { return emitIlosc.get(); }
    public void setEmitIlosc(boolean emitIlosc) { this.emitIlosc.set(emitIlosc); }
    public BooleanProperty emitIloscProperty() { return emitIlosc; }

    /**
     * Writing cenaNetto does not touch cenaBrutto or any total; each amount is stored as given.
     */
    public BigDecimal getCenaNetto() { return cenaNetto.get(); }
    public void setCenaNetto(BigDecimal value) { this.cenaNetto.set(value); }
    public ObjectProperty<BigDecimal> cenaNettoProperty() { return cenaNetto; }
    public boolean isEmitCenaNetto() { return emitCenaNetto.get(); }
    public void setEmitCenaNetto(boolean emitCenaNetto) { this.emitCenaNetto.set(emitCenaNetto); }
    public BooleanProperty emitCenaNettoProperty() { return emitCenaNetto; }
    
    public BigDecimal getCenaBrutto() { return cenaBrutto.get(); }
    /**
     * For example, setCenaBrutto(new BigDecimal("12.30")) stores the price and sets emitCenaBrutto
     * to true, while setCenaBrutto(null) clears the price but leaves the flag as it was, so an
     * earlier true survives.
     */
    public void setCenaBrutto(BigDecimal value) { this.cenaBrutto.set(value); if (value != null) this.emitCenaBrutto.set(true); }

    /**
     * Writes the same property as setCenaBrutto but never touches emitCenaBrutto, so a value
     * stored here stays unmarked unless the flag was already true.
     */
    public void setCenaBruttoPoliczona(BigDecimal value) {
        this.cenaBrutto.set(value);
    }
    public ObjectProperty<BigDecimal> cenaBruttoProperty() { return cenaBrutto; }
    /**
     * Reflects both explicit setEmitCenaBrutto calls and the automatic switch in setCenaBrutto; it
     * goes back to false only through setEmitCenaBrutto or a write to its property.
     */
    public boolean isEmitCenaBrutto() { return emitCenaBrutto.get(); }
    public void setEmitCenaBrutto(boolean emitCenaBrutto) { this.emitCenaBrutto.set(emitCenaBrutto); }
    public BooleanProperty emitCenaBruttoProperty() { return emitCenaBrutto; }
    
    public BigDecimal getKwotaOpustu() { return kwotaOpustu.get(); }
    public void setKwotaOpustu(BigDecimal value) {
            this.kwotaOpustu.set(value);
    }
    public ObjectProperty<BigDecimal> kwotaOpustuProperty() { return kwotaOpustu; }

    public BigDecimal getWartoscNetto() { return wartoscNetto.get(); }
    /**
     * Stored as given; nothing recomputes it from ilosc, cenaNetto or kwotaOpustu, so keeping
     * these consistent rests on callers.
     */
    public void setWartoscNetto(BigDecimal value) {
            this.wartoscNetto.set(value);
    }
    public ObjectProperty<BigDecimal> wartoscNettoProperty() { return wartoscNetto; }

    public BigDecimal getWartoscBrutto() { return wartoscBrutto.get(); }
    public void setWartoscBrutto(BigDecimal value) {
            this.wartoscBrutto.set(value);	
    }
    public ObjectProperty<BigDecimal> wartoscBruttoProperty() { return wartoscBrutto; }

    /**
     * These read the flags only; whether wartoscBrutto or wartoscNetto actually holds a value has
     * to be checked separately.
     */
    public boolean isEmitWartoscBrutto() { return emitWartoscBrutto.get(); }
    public boolean isEmitWartoscNetto() { return emitWartoscNetto.get(); }
    
    public void setEmitWartoscNetto(boolean emitWartoscNetto) { this.emitWartoscNetto.set(emitWartoscNetto); }
    public BooleanProperty emitWartoscNettoProperty() { return emitWartoscNetto; }
    public void setEmitWartoscBrutto(boolean emitWartoscBrutto) { this.emitWartoscBrutto.set(emitWartoscBrutto); }
    public BooleanProperty emitWartoscBruttoProperty() { return emitWartoscBrutto; }

    /**
     * Stored independently of wartoscNetto, wartoscBrutto and stawkaVat; no figure in this class
     * is derived from another.
     */
    public BigDecimal getKwotaVat() { return kwotaVat.get(); }
    public void setKwotaVat(BigDecimal value) { kwotaVat.set(value); }
    public ObjectProperty<BigDecimal> kwotaVatProperty() { return kwotaVat; }
    public boolean isEmitKwotaVat() { return emitKwotaVat.get(); }
    public void setEmitKwotaVat(boolean emitKwotaVat) { this.emitKwotaVat.set(emitKwotaVat); }
    public BooleanProperty emitKwotaVatProperty() { return emitKwotaVat; }

    public String getStawkaVat() { return stawkaVat.get(); }
    public void setStawkaVat(String value) { stawkaVat.set(value); }
    public StringProperty stawkaVatProperty() { return stawkaVat; }

    /**
     * May return null, since the property has no initial value.
     */
    public BigDecimal getStawkaVatXII() { return stawkaVatXII.get(); }
    public void setStawkaVatXII(BigDecimal value) { stawkaVatXII.set(value); }
    public ObjectProperty<BigDecimal> stawkaVatXIIProperty() { return stawkaVatXII; }

    public boolean isZalacznik15() { return zalacznik15.get(); }
    public void setZalacznik15(boolean value) { zalacznik15.set(value); }
    public BooleanProperty zalacznik15Property() { return zalacznik15; }

    public BigDecimal getKwotaAkcyzy() { return kwotaAkcyzy.get(); }
    public void setKwotaAkcyzy(BigDecimal value) { kwotaAkcyzy.set(value); }
    public ObjectProperty<BigDecimal> kwotaAkcyzyProperty() { return kwotaAkcyzy; }

    public String getKodGtu() { return kodGtu.get(); }
    public void setKodGtu(String value) { kodGtu.set(value); }
    public StringProperty kodGtuProperty() { return kodGtu; }

    public String getProcedura() { return procedura.get(); }
    public void setProcedura(String value) { procedura.set(value); }
    public StringProperty proceduraProperty() { return procedura; }

    public BigDecimal getKursWaluty() { return kursWaluty.get(); }
    public void setKursWaluty(BigDecimal value) { kursWaluty.set(value); }
    public ObjectProperty<BigDecimal> kursWalutyProperty() { return kursWaluty; }

    public boolean isStanPrzed() { return stanPrzed.get(); }
    public void setStanPrzed(boolean value) { stanPrzed.set(value); }
    public BooleanProperty stanPrzedProperty() { return stanPrzed; }

    public String getWaluta() { return waluta.get(); }
    public void setWaluta(String value) { waluta.set(value); }
    public StringProperty walutaProperty() { return waluta; }

    /**
     * Not observable, so bound controls will not refresh when setKwotyNieznane changes this value.
     */
    public boolean isKwotyNieznane() { return kwotyNieznane; }
    public void setKwotyNieznane(boolean kwotyNieznane) { this.kwotyNieznane = kwotyNieznane; }
}
