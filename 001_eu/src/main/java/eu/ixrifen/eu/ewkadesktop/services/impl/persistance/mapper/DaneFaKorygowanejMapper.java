/*
 * Maps the fields that identify a correction or an advance invoice between the stored invoice and
 * the Fa header. The write methods append to Fa's lists from the stored model. The read methods
 * clear or replace the model's collections and refill them from those lists. Corrected invoices
 * follow one ordering rule: the first entry in DaneFaKorygowanej stands for the main corrected
 * invoice, held in scalar fields, and every later entry becomes an additional reference. Advance
 * invoices are split into non-KSeF numbers and KSeF numbers.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.helpers.ZaliczkiCzesciowe;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKorygowanaRef;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZaliczkaCzesciowa;

import java.math.BigInteger;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;

/**
 * Serializacja i odczyt pol korekt (grupy DaneFaKorygowanej, ZaliczkaCzesciowa, FakturaZaliczkowa,
 * P_15ZK/KursWalutyZK w naglowku Fa).
 */
public final class DaneFaKorygowanejMapper {

    /**
     * Wypisuje pola identyfikujace korekte. Pierwsza faktura korygowana pochodzi z pol modelu,
     * a pozostale referencje z kolekcji DodatkoweFakturyKorygowane i tez trafiaja do XML.
     */
    public void writeCorrectionHeaderFields(Faktura.Fa fa, FakturaDb db) {
        if (MapperCommons.hasText(db.getPrzyczynaKorekty())) fa.setPrzyczynaKorekty(db.getPrzyczynaKorekty());
        if (MapperCommons.hasText(db.getTypKorekty())) {
            // `typKorekty` must be decimal integer text; otherwise the `BigInteger` constructor
            // throws `NumberFormatException`.
            fa.setTypKorekty(new BigInteger(db.getTypKorekty()));
        }
        if (MapperCommons.hasText(db.getNrFaKorygowany())) fa.setNrFaKorygowany(db.getNrFaKorygowany());
        if (MapperCommons.hasText(db.getNumerFakturyKorygowanej())) {
            // The main corrected invoice is appended before the additional ones, which keeps it at
            // index 0 for `readCorrectionHeaderFields`. If the main number is blank, the first
            // valid additional reference takes index 0 instead and will read back as the main
            // invoice.
            fa.getDaneFaKorygowanejs().add(buildDaneFaKorygowanej(
                    db.getNumerFakturyKorygowanej(),
                    db.getDataFakturyKorygowanej(),
                    db.getNumerKsefFakturyKorygowanej(),
                    db.isFakturaKorygowanaPozaKsef()));
        }
        if (db.getDodatkoweFakturyKorygowane() != null) {
            for (FakturaKorygowanaRef ref : db.getDodatkoweFakturyKorygowane()) {
                // Null references and references without a number are skipped, so they never reach
                // the XML.
                if (ref == null || !MapperCommons.hasText(ref.getNumerFaktury())) continue;
                fa.getDaneFaKorygowanejs().add(buildDaneFaKorygowanej(
                        ref.getNumerFaktury(),
                        ref.getDataWystawienia(),
                        ref.getNumerKsef(),
                        ref.isKorygowanaPozaKsef()));
            }
        }
        if (MapperCommons.hasText(db.getOkresKorygowany())) fa.setOkresFaKorygowanej(db.getOkresKorygowany());
        // These two fields are copied unconditionally, including nulls, so a null in the model
        // clears the header value.
        fa.setP15ZK(db.getP15ZK());
        fa.setKursWalutyZK(db.getKursWalutyZK());
    }

    /** Wypisuje dopiski zaliczki czesciowej na korekcie. */
    public void writeZaliczkiCzesciowe(Faktura.Fa fa, FakturaDb db) {
        if (db.getZaliczkiCzesciowe() == null) return;
        for (FakturaZaliczkaCzesciowa z : db.getZaliczkiCzesciowe()) {
            // `ZaliczkiCzesciowe.pusty` decides which rows are empty. Among the rows kept, each
            // field is set only when it is non-null.
            if (ZaliczkiCzesciowe.pusty(z)) continue;  // puste wiersze pomijamy
            Faktura.Fa.ZaliczkaCzesciowa jz = new Faktura.Fa.ZaliczkaCzesciowa();
            if (z.getP6Z() != null) jz.setP6Z(MapperCommons.toXmlDate(z.getP6Z()));
            if (z.getP15Z() != null) jz.setP15Z(z.getP15Z());
            if (z.getKursWalutyZW() != null) jz.setKursWalutyZW(z.getKursWalutyZW());
            fa.getZaliczkaCzesciowas().add(jz);
        }
    }

    /**
     * Wypisuje faktury zaliczkowe. Pozaksefowe zapisujemy z flaga NrKSeFZN i numerem faktury;
     * KSeF-owe tylko numerem KSeF.
     */
    public void writeFakturyZaliczkowe(Faktura.Fa fa, FakturaDb db) {
        // All non-KSeF advance invoices are appended before the KSeF ones. Each non-KSeF entry
        // carries marker 1 in `NrKSeFZN` together with its number.
        if (db.getFakturyZaliczkowe() != null) {
            for (String nrZal : db.getFakturyZaliczkowe()) {
                if (!MapperCommons.hasText(nrZal)) continue;
                Faktura.Fa.FakturaZaliczkowa fz = new Faktura.Fa.FakturaZaliczkowa();
                fz.setNrKSeFZN((byte) 1);
                fz.setNrFaZaliczkowej(nrZal);
                fa.getFakturaZaliczkowas().add(fz);
            }
        }
        if (db.getFakturyZaliczkoweKsef() != null) {
            for (String nrKsef : db.getFakturyZaliczkoweKsef()) {
                if (!MapperCommons.hasText(nrKsef)) continue;
                // A KSeF entry carries only the KSeF number and no marker.
                Faktura.Fa.FakturaZaliczkowa fz = new Faktura.Fa.FakturaZaliczkowa();
                fz.setNrKSeFFaZaliczkowej(nrKsef);
                fa.getFakturaZaliczkowas().add(fz);
            }
        }
    }

    /** Odczyt pol identyfikujacych korekte z XML do modelu bazodanowego. */
    public void readCorrectionHeaderFields(FakturaDb db, Faktura.Fa fa) {
        db.setPrzyczynaKorekty(fa.getPrzyczynaKorekty());
        db.setTypKorekty(fa.getTypKorekty() != null ? fa.getTypKorekty().toString() : null);
        db.setNrFaKorygowany(fa.getNrFaKorygowany());
        db.setOkresKorygowany(fa.getOkresFaKorygowanej());
        db.setP15ZK(fa.getP15ZK());
        db.setKursWalutyZK(fa.getKursWalutyZK());

        // The additional references are cleared first, so a repeated read does not accumulate
        // entries. The collection must be non-null here.
        db.getDodatkoweFakturyKorygowane().clear();
        if (fa.getDaneFaKorygowanejs() == null || fa.getDaneFaKorygowanejs().isEmpty()) {
            // Without DaneFaKorygowanej entries, the main number falls back to `NrFaKorygowany`,
            // and the date, KSeF number and outside-KSeF flag are reset.
            db.setNumerFakturyKorygowanej(fa.getNrFaKorygowany());
            db.setDataFakturyKorygowanej(null);
            db.setNumerKsefFakturyKorygowanej(null);
            db.setFakturaKorygowanaPozaKsef(false);
            return;
        }

        List<Faktura.Fa.DaneFaKorygowanej> wszystkie = fa.getDaneFaKorygowanejs();
        Faktura.Fa.DaneFaKorygowanej dane = wszystkie.get(0);
        db.setNumerFakturyKorygowanej(dane.getNrFaKorygowanej());
        db.setDataFakturyKorygowanej(MapperCommons.toLocalDate(dane.getDataWystFaKorygowanej()));
        db.setNumerKsefFakturyKorygowanej(dane.getNrKSeFFaKorygowanej());
        // The outside-KSeF flag comes from `NrKSeFN`. `buildDaneFaKorygowanej` also sets `NrKSeFN`
        // when the KSeF number is blank. For example, a reference with `korygowanaPozaKsef` false
        // and `numerKsef` "" is written with `NrKSeFN` = 1 and reads back with the flag true.
        db.setFakturaKorygowanaPozaKsef(MapperCommons.isFlag1(dane.getNrKSeFN()));

        // Kolejne faktury korygowane (od drugiej) trafiaja do kolekcji DodatkoweFakturyKorygowane.
        for (int i = 1; i < wszystkie.size(); i++) {
            Faktura.Fa.DaneFaKorygowanej d = wszystkie.get(i);
            // Null entries are skipped without shifting the rest. Index 0 is always taken as the
            // main invoice, even when later entries are skipped.
            if (d == null) continue;
            FakturaKorygowanaRef ref = new FakturaKorygowanaRef();
            ref.setNumerFaktury(d.getNrFaKorygowanej());
            ref.setDataWystawienia(MapperCommons.toLocalDate(d.getDataWystFaKorygowanej()));
            ref.setNumerKsef(d.getNrKSeFFaKorygowanej());
            ref.setKorygowanaPozaKsef(MapperCommons.isFlag1(d.getNrKSeFN()));
            db.getDodatkoweFakturyKorygowane().add(ref);
        }
    }

    /** Odczyt dopiskow zaliczek czesciowych z XML do modelu bazodanowego. */
    public void readZaliczkiCzesciowe(FakturaDb db, Faktura.Fa fa) {
        // The list is cleared before the early return below, so a Fa without partial advances
        // leaves the model empty. The collection must be non-null.
        db.getZaliczkiCzesciowe().clear();
        if (fa.getZaliczkaCzesciowas() == null) return;
        for (Faktura.Fa.ZaliczkaCzesciowa jz : fa.getZaliczkaCzesciowas()) {
            if (jz == null) continue;
            FakturaZaliczkaCzesciowa z = new FakturaZaliczkaCzesciowa();
            if (jz.getP6Z() != null) z.setP6Z(MapperCommons.toLocalDate(jz.getP6Z()));
            z.setP15Z(jz.getP15Z());
            z.setKursWalutyZW(jz.getKursWalutyZW());
            db.getZaliczkiCzesciowe().add(z);
        }
    }

    /** Odczyt faktur zaliczkowych (pozaksefowych i KSeF-owych) z XML do modelu bazodanowego. */
    public void readFakturyZaliczkowe(FakturaDb db, Faktura.Fa fa) {
        // Unlike partial advances, an absent or empty group returns before the lists are touched,
        // so both stored lists keep their previous contents.
        if (fa.getFakturaZaliczkowas() == null || fa.getFakturaZaliczkowas().isEmpty()) return;
        List<String> pozaKsef = new ArrayList<>();
        List<String> wKsef = new ArrayList<>();
        for (Faktura.Fa.FakturaZaliczkowa fz : fa.getFakturaZaliczkowas()) {
            if (fz == null) continue;
            // A KSeF number takes precedence, so an entry that has both numbers goes only to the
            // KSeF list, and an entry with neither is dropped.
            if (MapperCommons.hasText(fz.getNrKSeFFaZaliczkowej())) {
                wKsef.add(fz.getNrKSeFFaZaliczkowej());
            } else if (MapperCommons.hasText(fz.getNrFaZaliczkowej())) {
                pozaKsef.add(fz.getNrFaZaliczkowej());
            }
        }
        // Both lists are replaced with new observable lists rather than filled in place.
        db.setFakturyZaliczkowe(FXCollections.observableArrayList(pozaKsef));
        db.setFakturyZaliczkoweKsef(FXCollections.observableArrayList(wKsef));
    }

    private Faktura.Fa.DaneFaKorygowanej buildDaneFaKorygowanej(
            String numerFaktury, LocalDate dataWystawienia, String numerKsef, boolean korygowanaPozaKsef) {
        Faktura.Fa.DaneFaKorygowanej dfk = new Faktura.Fa.DaneFaKorygowanej();
        dfk.setNrFaKorygowanej(numerFaktury);
        dfk.setDataWystFaKorygowanej(MapperCommons.toXmlDate(dataWystawienia));
        // The KSeF marker and number are written only for an invoice that is not marked outside
        // KSeF and has KSeF number text. Every other case gets `NrKSeFN` = 1.
        if (!korygowanaPozaKsef && MapperCommons.hasText(numerKsef)) {
            dfk.setNrKSeF((byte) 1);
            dfk.setNrKSeFFaKorygowanej(numerKsef);
        } else {
            dfk.setNrKSeFN((byte) 1);
        }
        return dfk;
    }
}
