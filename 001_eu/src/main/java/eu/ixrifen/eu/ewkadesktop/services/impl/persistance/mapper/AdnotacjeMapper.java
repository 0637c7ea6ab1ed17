/*
 * Builds the invoice's Adnotacje group from the stored invoice and reads it back into that model.
 * `write` starts from a new Adnotacje object, fills the plain flags, then the exemption,
 * new-means-of-transport and margin-scheme subgroups, and only then attaches it to `fa`. In each
 * subgroup, `write` sets either the positive marker or the matching negative marker (`P19`/`P19N`,
 * `P22`/`P22N`, `PPMarzy`/`PPMarzyN`) from a single boolean. `read` reverses this. For the
 * exemption basis and the margin variant, the first flagged field in a fixed order wins.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.helpers.PodstawaZwolnienia;
import eu.ixrifen.eu.ewkadesktop.helpers.ProceduraMarzy;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

/**
 * Serializacja i odczyt adnotacji faktury (grupa Adnotacje FA(3)) oraz zwiazanych z nimi
 * wariantow zwolnienia z VAT, procedury marzy i nowych srodkow transportu.
 */
public final class AdnotacjeMapper {

    /**
     * Zapisuje adnotacje do XML. Przy zwolnieniu bez podanej podstawy wpisuje do P_19C
     * domyslna etykiete "Art. 43".
     */
    public void write(Faktura.Fa fa, FakturaDb db) {
        // The group is rebuilt from scratch, so nothing left in an earlier Adnotacje on `fa`
        // survives once it is replaced below.
        Faktura.Fa.Adnotacje adnotacje = new Faktura.Fa.Adnotacje();
        adnotacje.setP16(MapperCommons.toByteFlag1_2(db.isMetodaKasowa()));
        adnotacje.setP17(MapperCommons.toByteFlag1_2(db.isSamofakturowanie()));
        adnotacje.setP18(MapperCommons.toByteFlag1_2(db.isOdwrotneObciazenie()));
        adnotacje.setP18A(MapperCommons.toByteFlag1_2(db.isMpp()));
        adnotacje.setP23(MapperCommons.toByteFlag1_2(db.isProceduraUproszczona()));

        Faktura.Fa.Adnotacje.Zwolnienie zwolnienie = new Faktura.Fa.Adnotacje.Zwolnienie();
        if (db.isZwolnienieZpodatku()) {
            zwolnienie.setP19((byte) 1);
            String podstawa = db.getPodstawaZwolnienia();
            if (MapperCommons.hasText(podstawa)) {
                // The stored kind and the basis text choose the target field, and exactly one of
                // `P19A`, `P19B` or `P19C` receives the text: USTAWA goes to `P19A`, DYREKTYWA to
                // `P19B` and INNA to `P19C`.
                switch (PodstawaZwolnienia.zZapisanegoRodzaju(db.getPodstawaZwolnieniaRodzaj(), podstawa)) {
                    case DYREKTYWA -> zwolnienie.setP19B(podstawa);
                    case USTAWA -> zwolnienie.setP19A(podstawa);
                    case INNA -> zwolnienie.setP19C(podstawa);
                }
            } else {
                // When there is no basis text, the fixed label is written to `P19C` and no basis
                // kind is consulted.
                zwolnienie.setP19C("Art. 43");
            }
        } else {
            // Not exempt means only the negative marker is set and no basis field is written.
            zwolnienie.setP19N((byte) 1);
        }
        adnotacje.setZwolnienie(zwolnienie);

        Faktura.Fa.Adnotacje.NoweSrodkiTransportu nst = new Faktura.Fa.Adnotacje.NoweSrodkiTransportu();
        if (db.isNoweSrodkiTransportu()) {
            nst.setP22((byte) 1);
        } else {
            nst.setP22N((byte) 1);
        }
        adnotacje.setNoweSrodkiTransportu(nst);

        Faktura.Fa.Adnotacje.PMarzy marzy = new Faktura.Fa.Adnotacje.PMarzy();
        if (db.isProceduraMarzy()) {
            marzy.setPPMarzy((byte) 1);
            // The variant is checked only when the margin scheme is on, and each variant sets its
            // own sub-marker next to `PPMarzy`.
            switch (ProceduraMarzy.zWariantu(db.getPMarzyWariant())) {
                case TOWARY_UZYWANE -> marzy.setPPMarzy31((byte) 1);
                case DZIELA_SZTUKI -> marzy.setPPMarzy32((byte) 1);
                case KOLEKCJONERSKIE -> marzy.setPPMarzy33((byte) 1);
                case BIURO_PODROZY -> marzy.setPPMarzy2((byte) 1);
            }
        } else {
            marzy.setPPMarzyN((byte) 1);
        }
        adnotacje.setPMarzy(marzy);

        fa.setAdnotacje(adnotacje);
    }

    /** Odczyt adnotacji z XML do modelu bazodanowego. */
    public void read(FakturaDb db, Faktura.Fa.Adnotacje adnotacje) {
        // The five plain flags are always overwritten, one for one, from their XML counterparts.
        db.setMetodaKasowa(MapperCommons.fromByteFlag1_2(adnotacje.getP16()));
        db.setSamofakturowanie(MapperCommons.fromByteFlag1_2(adnotacje.getP17()));
        db.setOdwrotneObciazenie(MapperCommons.fromByteFlag1_2(adnotacje.getP18()));
        db.setMpp(MapperCommons.fromByteFlag1_2(adnotacje.getP18A()));
        db.setProceduraUproszczona(MapperCommons.fromByteFlag1_2(adnotacje.getP23()));

        // The null check on the subgroup comes before reading `P19`, because the subgroup may be
        // absent from parsed XML.
        if (adnotacje.getZwolnienie() != null
                && MapperCommons.isFlag1(adnotacje.getZwolnienie().getP19())) {
            db.setZwolnienieZpodatku(true);
            // The basis fields are tried in the order `P19A`, `P19B`, `P19C`. The kind is saved as
            // the enum constant name next to the text.
            if (adnotacje.getZwolnienie().getP19A() != null) {
                db.setPodstawaZwolnienia(adnotacje.getZwolnienie().getP19A());
                db.setPodstawaZwolnieniaRodzaj(PodstawaZwolnienia.USTAWA.name());
            } else if (adnotacje.getZwolnienie().getP19B() != null) {
                db.setPodstawaZwolnienia(adnotacje.getZwolnienie().getP19B());
                db.setPodstawaZwolnieniaRodzaj(PodstawaZwolnienia.DYREKTYWA.name());
            } else if (adnotacje.getZwolnienie().getP19C() != null) {
                db.setPodstawaZwolnienia(adnotacje.getZwolnienie().getP19C());
                db.setPodstawaZwolnieniaRodzaj(PodstawaZwolnienia.INNA.name());
            }
        }

        // Only `P22` is inspected, so the flag is false whenever `P22` is not flag 1; `P22N` is
        // not read.
        if (adnotacje.getNoweSrodkiTransportu() != null) {
            db.setNoweSrodkiTransportu(MapperCommons.isFlag1(adnotacje.getNoweSrodkiTransportu().getP22()));
        }

        if (adnotacje.getPMarzy() != null) {
            Faktura.Fa.Adnotacje.PMarzy m = adnotacje.getPMarzy();
            db.setProceduraMarzy(MapperCommons.isFlag1(m.getPPMarzy()));
            // The variant starts as null and is written even when no sub-marker is set, which
            // clears any earlier stored variant. `PPMarzy2` is checked first, then `31`, `32` and
            // `33`.
            String wariant = null;
            if (MapperCommons.isFlag1(m.getPPMarzy2())) wariant = "2";
            else if (MapperCommons.isFlag1(m.getPPMarzy31())) wariant = "3_1";
            else if (MapperCommons.isFlag1(m.getPPMarzy32())) wariant = "3_2";
            else if (MapperCommons.isFlag1(m.getPPMarzy33())) wariant = "3_3";
            db.setPMarzyWariant(wariant);
        }
    }
}
