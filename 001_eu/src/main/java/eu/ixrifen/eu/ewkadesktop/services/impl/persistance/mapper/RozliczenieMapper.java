/*
 * Converts the Fa/Rozliczenie block between FakturaDb and FA(3): the amount due or to settle, the
 * lists of charges and deductions, and their sums. write runs in one of two modes. When the source
 * field set returned by kubelkiZrodla contains "ZnaRozliczenie", it emits the elements named in
 * that set; otherwise it decides from the values and the payment flags. The block is attached to
 * Fa only if at least one element was set. read copies the amounts back, and replaces each list
 * only when the XML has entries.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaObciazenie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaOdliczenie;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.collections.FXCollections;

/**
 * Mapowanie całego bloku {@code Fa/Rozliczenie}: kwoty do zapłaty / rozliczenia,
 * listy obciążeń i odliczeń z sumami.
 */
public final class RozliczenieMapper {

    /**
     * hasRozliczenie collects whether any element was set; when nothing was set, fa is left
     * untouched rather than given an empty Rozliczenie.
     */
    public void write(Faktura.Fa fa, FakturaDb dbInvoice) {
        Faktura.Fa.Rozliczenie r = new Faktura.Fa.Rozliczenie();
        boolean hasRozliczenie = false;

        // Kwota zapłaty/rozliczenia (DoZaplaty albo DoRozliczenia). Gdy źródło zna
        // `ZnaRozliczenie` — emit wg pól obecnych w źródle; w przeciwnym razie wg
        // wartości dodatnich, o ile faktura nie jest w pełni zapłacona.
        BigDecimal doZaplatyInvoice = dbInvoice.getDoZaplaty();
        BigDecimal doRozliczeniaInvoice = dbInvoice.getDoRozliczenia();
        var rozliczeniaLeaves = MapperCommons.kubelkiZrodla(dbInvoice);
        boolean znaRozliczeniaRoz = rozliczeniaLeaves.contains("ZnaRozliczenie");
        // Source-driven mode. DoRozliczenia takes precedence over DoZaplaty, and the value is
        // checked with isNotNull rather than the isPositive used in the other branch. Payment
        // flags are not consulted here.
        if (znaRozliczeniaRoz) {
            if (rozliczeniaLeaves.contains("DoRozliczenia")
                    && MapperCommons.isNotNull(doRozliczeniaInvoice)) {
                r.setDoRozliczenia(doRozliczeniaInvoice);
                hasRozliczenie = true;
            } else if (rozliczeniaLeaves.contains("DoZaplaty")
                    && MapperCommons.isNotNull(doZaplatyInvoice)) {
                r.setDoZaplaty(doZaplatyInvoice);
                hasRozliczenie = true;
            }
        } else if (!wPelniZaplacona(dbInvoice)) {
            // W pełni zapłacona faktura nie niesie kwoty rozliczenia.
            if (MapperCommons.isPositive(doRozliczeniaInvoice)) {
                r.setDoRozliczenia(doRozliczeniaInvoice);
                hasRozliczenie = true;
            } else if (MapperCommons.isPositive(doZaplatyInvoice)) {
                r.setDoZaplaty(doZaplatyInvoice);
                hasRozliczenie = true;
            }
        }

        // === Obciążenia ===
        if (dbInvoice.getObciazenia() != null) {
            // Null entries and entries without an amount are skipped; Powod is set only when it
            // has text.
            for (var obciazenie : dbInvoice.getObciazenia()) {
                if (obciazenie != null && obciazenie.getKwota() != null) {
                    Faktura.Fa.Rozliczenie.Obciazenia o = new Faktura.Fa.Rozliczenie.Obciazenia();
                    o.setKwota(obciazenie.getKwota());
                    if (MapperCommons.hasText(obciazenie.getPowod())) {
                        o.setPowod(obciazenie.getPowod());
                    }
                    r.getObciazenias().add(o);
                    hasRozliczenie = true;
                }
            }
        }
        // SumaObciazen — element po <Obciazenia>, emitowany wg emitujSume.
        boolean hasObciazenia = dbInvoice.getObciazenia() != null
                && dbInvoice.getObciazenia().stream().anyMatch(o -> o != null && o.getKwota() != null);
        // hasObciazenia uses the same filter as the loop above, so a list holding only amount-less
        // entries counts as having no items. In value-driven mode that keeps SumaObciazen out of
        // the output.
        if (emitujSume(znaRozliczeniaRoz, rozliczeniaLeaves, "SumaObciazen",
                hasObciazenia, dbInvoice.getSumaObciazen())) {
            r.setSumaObciazen(dbInvoice.getSumaObciazen());
            hasRozliczenie = true;
        }

        // === Odliczenia ===
        if (dbInvoice.getOdliczenia() != null) {
            for (var odliczenie : dbInvoice.getOdliczenia()) {
                if (odliczenie != null && odliczenie.getKwota() != null) {
                    Faktura.Fa.Rozliczenie.Odliczenia o = new Faktura.Fa.Rozliczenie.Odliczenia();
                    o.setKwota(odliczenie.getKwota());
                    if (MapperCommons.hasText(odliczenie.getPowod())) {
                        o.setPowod(odliczenie.getPowod());
                    }
                    r.getOdliczenias().add(o);
                    hasRozliczenie = true;
                }
            }
        }
        // SumaOdliczen — ten sam warunek co SumaObciazen.
        boolean hasOdliczenia = dbInvoice.getOdliczenia() != null
                && dbInvoice.getOdliczenia().stream().anyMatch(o -> o != null && o.getKwota() != null);
        if (emitujSume(znaRozliczeniaRoz, rozliczeniaLeaves, "SumaOdliczen",
                hasOdliczenia, dbInvoice.getSumaOdliczen())) {
            r.setSumaOdliczen(dbInvoice.getSumaOdliczen());
            hasRozliczenie = true;
        }

        // With no amount, no list item and no sum, Fa gets no Rozliczenie at all.
        if (hasRozliczenie) {
            fa.setRozliczenie(r);
        }
    }

    /**
     * Czy emitować sumę (SumaObciazen/SumaOdliczen). Bez wartości — nigdy.
     * Gdy źródło zna `ZnaRozliczenie`: tylko gdy pole sumy jest w źródle.
     * W przeciwnym razie: gdy są pozycje listy.
     */
    private static boolean emitujSume(boolean znaRozliczenie, Set<String> kubelki,
                                      String kubelekSumy, boolean maPozycje,
                                      BigDecimal suma) {
        // A missing sum is never emitted, in either mode.
        if (!MapperCommons.isNotNull(suma)) {
            return false;
        }
        // Example: with znaRozliczenie true and a set containing only "SumaObciazen", SumaObciazen
        // is emitted and SumaOdliczen is not, even if deductions exist.
        return znaRozliczenie ? kubelki.contains(kubelekSumy) : maPozycje;
    }

    /** Faktura w pełni zapłacona — blok rozliczenia nie niesie kwot do zapłaty/rozliczenia. */
    static boolean wPelniZaplacona(FakturaDb db) {
        // A paid invoice that is marked as partially paid does not count as fully paid, so its
        // amounts can still be emitted.
        return db.isZaplacono() && !db.isZaplataCzesciowa();
    }

    /**
     * Czy blok niesie KWOTĘ rozliczenia (`DoZaplaty`/`DoRozliczenia`): faktura
     * nie w pełni zapłacona i któraś z kwot niezerowa.
     */
    static boolean niesieKwoteRozliczenia(FakturaDb db) {
        // Uses isNonZero, while write's value-driven branch requires isPositive. A DoZaplaty of
        // -20 makes this return true, but write does not emit it in that mode.
        return !wPelniZaplacona(db)
                && (MapperCommons.isNonZero(db.getDoZaplaty())
                || MapperCommons.isNonZero(db.getDoRozliczenia()));
    }

    /**
     * The four amounts are overwritten every time, with null when absent from the XML. The lists
     * are replaced only when the XML has entries, so an existing list survives an XML block that
     * has none.
     */
    public void read(FakturaDb dbInvoice, Faktura.Fa.Rozliczenie r) {
        dbInvoice.setDoZaplaty(r.getDoZaplaty());
        dbInvoice.setDoRozliczenia(r.getDoRozliczenia());
        dbInvoice.setSumaObciazen(r.getSumaObciazen());
        dbInvoice.setSumaOdliczen(r.getSumaOdliczen());

        // Read list of Obciążenia from XML
        if (r.getObciazenias() != null && !r.getObciazenias().isEmpty()) {
            List<FakturaObciazenie> obciazenia = new ArrayList<>();
            for (Faktura.Fa.Rozliczenie.Obciazenia o : r.getObciazenias()) {
                FakturaObciazenie obciazenie = new FakturaObciazenie();
                obciazenie.setKwota(o.getKwota());
                obciazenie.setPowod(o.getPowod());
                obciazenia.add(obciazenie);
            }
            // The collected entries are wrapped in a JavaFX ObservableList before being stored on
            // the invoice.
            dbInvoice.setObciazenia(FXCollections.observableArrayList(obciazenia));
        }

        // Read list of Odliczenia from XML
        if (r.getOdliczenias() != null && !r.getOdliczenias().isEmpty()) {
            List<FakturaOdliczenie> odliczenia = new ArrayList<>();
            for (Faktura.Fa.Rozliczenie.Odliczenia o : r.getOdliczenias()) {
                FakturaOdliczenie odliczenie = new FakturaOdliczenie();
                odliczenie.setKwota(o.getKwota());
                odliczenie.setPowod(o.getPowod());
                odliczenia.add(odliczenie);
            }
            dbInvoice.setOdliczenia(FXCollections.observableArrayList(odliczenia));
        }
    }
}
