/*
 * Converts the invoice header and footer between the stored FakturaDb object and the generated XML
 * model, with a write method and a read method for each section. The header's creation timestamp
 * round-trips: readNaglowek stores the local date-time together with its offset in minutes, and
 * writeNaglowek reuses both, so a loaded file is saved with its original value. The footer keeps
 * its text entries as one first entry plus a list of further ones. Its register entries are kept
 * only when at least one of their fields has text.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TKodFormularza;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TNaglowek;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRejestr;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;

import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.digitsOnly;
import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.extractTimezoneOffsetMinutes;
import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.hasText;
import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.toLocalDateTime;
import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.toXmlDateTime;

/** Mapowanie sekcji <b>Naglowek</b> i <b>Stopka</b> faktury. */
public final class NaglowekStopkaMapper {

    // ===================== 1. Naglowek =====================

    public void writeNaglowek(Faktura xml, FakturaDb db) {
        // The form code, system code, schema version and variant are fixed on every call, and none
        // of them is taken from db.
        var nag = new TNaglowek();
        var kf = new TNaglowek.KodFormularza();
        kf.setValue(TKodFormularza.FA);
        kf.setKodSystemowy("FA (3)");
        kf.setWersjaSchemy("1-0E");
        nag.setKodFormularza(kf);
        nag.setWariantFormularza((byte) 3);
        LocalDateTime dataWytworzenia;
        Integer offset;
        if (db.getDataWytworzenia() != null) {
            // Roundtrip: zachowaj pierwotna wartosc xs:dateTime z plikiem XML.
            dataWytworzenia = db.getDataWytworzenia();
            offset = db.getDataWytworzeniaOffsetMinutes();
        } else {
            // Pierwszy zapis: LDT.now(UTC) z przesunieciem 0.
            dataWytworzenia = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
            offset = 0;
        }
        nag.setDataWytworzeniaFa(toXmlDateTime(
                dataWytworzenia, offset));
        // When SystemInfo is blank, the element is left absent and is not written as an empty
        // string.
        if (hasText(db.getSystemInfo())) nag.setSystemInfo(db.getSystemInfo());
        xml.setNaglowek(nag);
    }

    // ===================== 2. Stopka =====================

    public void addStopkaIfPresent(Faktura xml, FakturaDb db) {
        // The footer is built only when there is at least one text entry or at least one register
        // with data; the early return below stops an empty Stopka from being attached.
        var wpisy = wpisyStopki(db);
        boolean maRejestry = db.getRejestry() != null
                && db.getRejestry().stream().anyMatch(this::hasRejestrData);
        if (wpisy.isEmpty() && !maRejestry) return;
        var stopka = new Faktura.Stopka();
        for (var tresc : wpisy) {
            var inf = new Faktura.Stopka.Informacje();
            inf.setStopkaFaktury(tresc);
            stopka.getInformacjes().add(inf);
        }
        if (db.getRejestry() != null) {
            for (FakturaRejestr z : db.getRejestry()) {
                // This uses the same predicate as maRejestry, so when maRejestry is true at least
                // one register is added here.
                if (!hasRejestrData(z)) continue;
                var r = new Faktura.Stopka.Rejestry();
                if (hasText(z.getPelnaNazwa())) r.setPelnaNazwa(z.getPelnaNazwa());
                // KRS, REGON and BDO pass through digitsOnly, while the full name is written
                // unchanged.
                if (hasText(z.getKrs()))   r.setKRS(digitsOnly(z.getKrs()));
                if (hasText(z.getRegon())) r.setREGON(digitsOnly(z.getRegon()));
                if (hasText(z.getBdo()))   r.setBDO(digitsOnly(z.getBdo()));
                stopka.getRejestries().add(r);
            }
        }
        if (!stopka.getInformacjes().isEmpty() || !stopka.getRejestries().isEmpty())
            xml.setStopka(stopka);
    }

    /* Wpisy stopki: najpierw FakturaDb.stopkaFaktury, potem niepuste
     * wpisy z FakturaDb.dalszeStopkiFaktury. */
    private static List<String> wpisyStopki(FakturaDb db) {
        // For stopkaFaktury "A" and further entries ["", "B"], the result is ["A", "B"]. If
        // stopkaFaktury is blank and the further entries are ["B"], the result is ["B"], and
        // readStopka later stores "B" as stopkaFaktury.
        var out = new ArrayList<String>();
        if (hasText(db.getStopkaFaktury())) out.add(db.getStopkaFaktury());
        if (db.getDalszeStopkiFaktury() != null)
            db.getDalszeStopkiFaktury().stream().filter(MapperCommons::hasText).forEach(out::add);
        return out;
    }

    /**
     * Two overloads apply the same any-field-has-text test: this one to stored registers for
     * writing, the next one to XML registers for reading.
     */
    private boolean hasRejestrData(FakturaRejestr r) {
        return r != null && (hasText(r.getPelnaNazwa()) || hasText(r.getKrs())
                || hasText(r.getRegon()) || hasText(r.getBdo()));
    }

    private boolean hasRejestrData(Faktura.Stopka.Rejestry r) {
        return r != null && (hasText(r.getPelnaNazwa()) || hasText(r.getKRS())
                || hasText(r.getREGON()) || hasText(r.getBDO()));
    }

    // ===================== 3. Read =====================

    public void readNaglowek(FakturaDb db, TNaglowek n) {
        // SystemInfo is overwritten even when the XML has none, which leaves it null.
        db.setSystemInfo(n.getSystemInfo());
        // Zachowaj pierwotna wartosc xs:dateTime z naglowka wraz z przesunieciem strefy.
        db.setDataWytworzenia(toLocalDateTime(n.getDataWytworzeniaFa()));
        db.setDataWytworzeniaOffsetMinutes(extractTimezoneOffsetMinutes(n.getDataWytworzeniaFa()));
    }

    public void readStopka(FakturaDb db, Faktura.Stopka stopka) {
        if (stopka.getInformacjes() != null) {
            var wpisy = stopka.getInformacjes().stream()
                    .map(Faktura.Stopka.Informacje::getStopkaFaktury)
                    .filter(MapperCommons::hasText)
                    .toList();
            // When no entry has text, the existing stopkaFaktury and further entries in db are
            // left untouched.
            if (!wpisy.isEmpty()) {
                db.setStopkaFaktury(wpisy.getFirst());
                // The first entry becomes stopkaFaktury, and setAll replaces the further list with
                // the rest, which is empty for a single entry.
                db.getDalszeStopkiFaktury().setAll(wpisy.subList(1, wpisy.size()));
            }
        }
        // Registers are replaced only when the XML lists some. Values are copied as they are,
        // without digit stripping. If every entry fails hasRejestrData, db gets an empty list.
        if (stopka.getRejestries() != null && !stopka.getRejestries().isEmpty()) {
            var rejestry = stopka.getRejestries().stream()
                    .filter(this::hasRejestrData)
                    .map(r -> {
                        var z = new FakturaRejestr();
                        z.setPelnaNazwa(r.getPelnaNazwa());
                        z.setKrs(r.getKRS());
                        z.setRegon(r.getREGON());
                        z.setBdo(r.getBDO());
                        return z;
                    })
                    .collect(Collectors.toList());
            db.setRejestry(FXCollections.observableArrayList(rejestry));
        }
    }
}
