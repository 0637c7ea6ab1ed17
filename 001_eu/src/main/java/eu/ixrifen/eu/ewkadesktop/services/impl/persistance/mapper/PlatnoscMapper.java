/*
 * Maps the invoice payment section between FakturaDb and Faktura.Fa.Platnosc in both directions.
 * write fills a new Platnosc from the db flags, partial payments, due dates, bank accounts and
 * factor accounts. It attaches that object to fa only if some step set hasPlatnosc. Due dates pass
 * through blokTerminu, which records each date written with a description in datyOpisow, so extra
 * plain dates that repeat one of them are skipped. read reverses this: it clears and rebuilds the
 * db lists, makes the first dated term the main due date, and puts the first bank account in the
 * single-account fields and the rest in dalszeRachunkiBankowe.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.helpers.AgregatyZaplat;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TRachunekBankowy;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRachunekBankowy;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRachunekFaktora;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaTerminOpis;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZaplataCzesciowa;

import java.math.BigInteger;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.hasText;
import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.isFlag1;
import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.toLocalDate;
import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.toXmlDate;

/** Mapowanie sekcji <b>Platnosc</b> faktury.
 *
 * <p>Obejmuje zaplaty czesciowe, terminy platnosci z opisem TerminOpis
 * oraz rachunki bankowe i rachunki faktora.
 *
 * <p>Zaleznosci: {@link AgregatyZaplat}, {@link MapperCommons}. */
public final class PlatnoscMapper {

    public void write(Faktura.Fa fa, FakturaDb db) {
        var pl = new Faktura.Fa.Platnosc();
        boolean hasPlatnosc = false;
        // DataZaplaty is written only together with the Zaplacono flag set to 1.
        if (db.isZaplacono()) {
            pl.setZaplacono((byte) 1);
            pl.setDataZaplaty(toXmlDate(db.getDataZaplaty()));
            hasPlatnosc = true;
        }
        if (db.isZaplataCzesciowa()) {
            pl.setZnacznikZaplatyCzesciowej((byte) db.getZnacznikZaplatyCzesciowej());
            hasPlatnosc = true;
        }
        if (db.getZaplatyCzesciowe() != null) {
            for (var zc : db.getZaplatyCzesciowe()) {
                // Null entries are skipped. Every other entry is emitted and marks hasPlatnosc,
                // even when all of its fields are empty.
                if (zc == null) continue;
                var jzc = new Faktura.Fa.Platnosc.ZaplataCzesciowa();
                if (zc.getKwota() != null) jzc.setKwotaZaplatyCzesciowej(zc.getKwota());
                if (zc.getData() != null) jzc.setDataZaplatyCzesciowej(toXmlDate(zc.getData()));
                if (zc.isPlatnoscInna()) jzc.setPlatnoscInna((byte) 1);
                if (hasText(zc.getOpisPlatnosci())) jzc.setOpisPlatnosci(zc.getOpisPlatnosci());
                if (zc.getFormaPlatnosci() != null)
                    jzc.setFormaPlatnosci(BigInteger.valueOf(zc.getFormaPlatnosci()));
                pl.getZaplataCzesciowas().add(jzc);
                hasPlatnosc = true;
            }
        }
        // TerminPlatnosci: wpis z terminyPlatnosciOpisy oznaczony terminGlowny=true dostaje date
        // db.terminPlatnosci; bez takiego wpisu sama data db.terminPlatnosci trafia jako termin bez TerminOpis.
        // Daty z dodatkoweTerminyPlatnosci sa pomijane, jesli juz wystapily w terminach z opisem.
        FakturaTerminOpis mainOpis = null;
        // This list is filled only through blokTerminu. The plain fallback term passes null, so
        // db.terminPlatnosci is not recorded there, and a matching date in
        // dodatkoweTerminyPlatnosci is then emitted again.
        List<java.time.LocalDate> datyOpisow = new ArrayList<>();
        if (db.getTerminyPlatnosciOpisy() != null) {
            for (var it : db.getTerminyPlatnosciOpisy()) {
                // Only the first entry flagged terminGlowny becomes the main one. Any later
                // flagged entry is emitted as an ordinary entry with its own termin.
                if (it != null && it.isTerminGlowny()) { mainOpis = it; break; }
            }
        }
        // Wydaj wpis glowny (z data db.terminPlatnosci) jesli istnieje, albo sama date db.terminPlatnosci.
        if (mainOpis != null) {
            // The main entry is written with db.terminPlatnosci, not with its own getTermin value.
            pl.getTerminPlatnoscis().add(blokTerminu(db.getTerminPlatnosci(), mainOpis, datyOpisow));
            hasPlatnosc = true;
        } else if (db.getTerminPlatnosci() != null) {
            pl.getTerminPlatnoscis().add(blokTerminu(db.getTerminPlatnosci(), null, null));
            hasPlatnosc = true;
        }
        if (db.getTerminyPlatnosciOpisy() != null) {
            for (var it : db.getTerminyPlatnosciOpisy()) {
                // Identity comparison skips exactly the main entry object, so an equal but
                // separate entry is still emitted.
                if (it == null || it == mainOpis) continue;
                pl.getTerminPlatnoscis().add(blokTerminu(it.getTermin(), it, datyOpisow));
                hasPlatnosc = true;
            }
        }
        if (db.getDodatkoweTerminyPlatnosci() != null) {
            for (var d : db.getDodatkoweTerminyPlatnosci()) {
                // With described dates [10 Mar] and extra dates [10 Mar, 20 Mar], only 20 Mar is
                // added here.
                if (d == null || datyOpisow.contains(d)) continue;
                var t = new Faktura.Fa.Platnosc.TerminPlatnosci();
                t.setTermin(toXmlDate(d));
                pl.getTerminPlatnoscis().add(t);
                hasPlatnosc = true;
            }
        }
        if (hasText(db.getOpisPlatnosci())) { pl.setOpisPlatnosci(db.getOpisPlatnosci()); hasPlatnosc = true; }
        // A payment form of 0 counts as unset and is not written.
        if (db.getFormaPlatnosci() != 0) {
            pl.setFormaPlatnosci(BigInteger.valueOf(db.getFormaPlatnosci()));
            hasPlatnosc = true;
        }
        if (db.isPlatnoscInna()) { pl.setPlatnoscInna((byte) 1); hasPlatnosc = true; }
        // The account is written when the form is 6, platnoscInna is set or the emit flag is on,
        // and the number has text. Whitespace is removed, so "12 3456 78" becomes "12345678".
        if ((db.getFormaPlatnosci() == 6 || db.isPlatnoscInna() || db.isEmitRachunekBankowy())
                && hasText(db.getNumerRachunku())) {
            var rb = new TRachunekBankowy();
            rb.setNrRB(db.getNumerRachunku().replaceAll("\\s+", ""));
            if (hasText(db.getNazwaBanku())) rb.setNazwaBanku(db.getNazwaBanku());
            if (hasText(db.getSwift()))      rb.setSWIFT(db.getSwift());
            if (hasText(db.getOpisRachunku())) rb.setOpisRachunku(db.getOpisRachunku());
            if (db.getRachunekWlasnyBanku() != null)
                rb.setRachunekWlasnyBanku(db.getRachunekWlasnyBanku());
            pl.getRachunekBankowies().add(rb);
            hasPlatnosc = true;
            // Further accounts are written only inside this condition, so they are left out
            // whenever the main account is.
            if (db.getDalszeRachunkiBankowe() != null)
                for (var dalszy : db.getDalszeRachunkiBankowe()) {
                    if (dalszy == null || !hasText(dalszy.getNrRb())) continue;
                    pl.getRachunekBankowies().add(rachunekJaxb(dalszy));
                }
        }
        // Factor accounts do not depend on the condition above. Entries with a blank number are
        // skipped.
        if (db.getRachunkiFaktora() != null) {
            for (var r : db.getRachunkiFaktora()) {
                if (r == null || !hasText(r.getNrRb())) continue;
                var rf = new TRachunekBankowy();
                rf.setNrRB(r.getNrRb().replaceAll("\\s+", ""));
                if (hasText(r.getSwift())) rf.setSWIFT(r.getSwift());
                if (r.getRachunekWlasnyBanku() != null) rf.setRachunekWlasnyBanku(r.getRachunekWlasnyBanku());
                if (hasText(r.getNazwaBanku())) rf.setNazwaBanku(r.getNazwaBanku());
                if (hasText(r.getOpisRachunku())) rf.setOpisRachunku(r.getOpisRachunku());
                pl.getRachunekBankowyFaktoras().add(rf);
                hasPlatnosc = true;
            }
        }
        if (hasText(db.getLinkDoPlatnosci())) { pl.setLinkDoPlatnosci(db.getLinkDoPlatnosci()); hasPlatnosc = true; }
        if (hasText(db.getIpkSeF())) { pl.setIPKSeF(db.getIpkSeF()); hasPlatnosc = true; }
        if (hasPlatnosc) fa.setPlatnosc(pl);
    }
    /**
     * When d is null, no Termin element is set. When the list is given, d is recorded for the
     * duplicate check in write.
     */
    private Faktura.Fa.Platnosc.TerminPlatnosci blokTerminu(
            java.time.LocalDate d, FakturaTerminOpis o,
            List<java.time.LocalDate> datyOpisow) {
        var t = new Faktura.Fa.Platnosc.TerminPlatnosci();
        if (d != null) {
            t.setTermin(toXmlDate(d));
            if (datyOpisow != null) datyOpisow.add(d);
        }
        if (o != null) {
            var jxbOpis = new Faktura.Fa.Platnosc.TerminPlatnosci.TerminOpis();
            if (o.getIlosc() != null)            jxbOpis.setIlosc(o.getIlosc());
            if (hasText(o.getJednostka()))        jxbOpis.setJednostka(o.getJednostka());
            if (hasText(o.getZdarzeniePoczatkowe())) jxbOpis.setZdarzeniePoczatkowe(o.getZdarzeniePoczatkowe());
            t.setTerminOpis(jxbOpis);
        }
        return t;
    }
    /**
     * The caller must make sure getNrRb has text; write checks this before calling.
     */
    private static TRachunekBankowy rachunekJaxb(FakturaRachunekBankowy r) {
        var rb = new TRachunekBankowy();
        rb.setNrRB(r.getNrRb().replaceAll("\\s+", ""));
        if (hasText(r.getSwift())) rb.setSWIFT(r.getSwift());
        if (r.getRachunekWlasnyBanku() != null) rb.setRachunekWlasnyBanku(r.getRachunekWlasnyBanku());
        if (hasText(r.getNazwaBanku())) rb.setNazwaBanku(r.getNazwaBanku());
        if (hasText(r.getOpisRachunku())) rb.setOpisRachunku(r.getOpisRachunku());
        return rb;
    }
    public void read(FakturaDb db, Faktura.Fa.Platnosc pl) {
        db.setZaplacono(isFlag1(pl.getZaplacono()));
        db.setDataZaplaty(toLocalDate(pl.getDataZaplaty()));
        // A missing partial-payment marker is stored as 0.
        db.setZnacznikZaplatyCzesciowej(pl.getZnacznikZaplatyCzesciowej() == null ? 0
                : pl.getZnacznikZaplatyCzesciowej().intValue());
        db.setOpisPlatnosci(pl.getOpisPlatnosci());
        // The list is cleared before it is rebuilt, so repeated reads into the same db do not add
        // up entries.
        db.getZaplatyCzesciowe().clear();
        if (pl.getZaplataCzesciowas() != null) {
            for (var jzc : pl.getZaplataCzesciowas()) {
                if (jzc == null) continue;
                var zc = new FakturaZaplataCzesciowa();
                zc.setKwota(jzc.getKwotaZaplatyCzesciowej());
                zc.setData(toLocalDate(jzc.getDataZaplatyCzesciowej()));
                zc.setPlatnoscInna(isFlag1(jzc.getPlatnoscInna()));
                zc.setOpisPlatnosci(jzc.getOpisPlatnosci());
                if (jzc.getFormaPlatnosci() != null)
                    zc.setFormaPlatnosci(jzc.getFormaPlatnosci().intValue());
                db.getZaplatyCzesciowe().add(zc);
            }
        }
        // Called after the partial payments are rebuilt, so it sees only the entries from this
        // XML.
        AgregatyZaplat.uzupelnij(db);
        db.getDodatkoweTerminyPlatnosci().clear();
        db.getTerminyPlatnosciOpisy().clear();
        // The due-date fields are reset here because the loop sets them only when it finds a dated
        // term.
        db.setTerminPlatnosci(null);
        if (!pl.getTerminPlatnoscis().isEmpty()) {
            var tpAll = pl.getTerminPlatnoscis();
            boolean firstDateAssigned = false;
            // For terms [A: described, 1 Mar; B: plain, 5 Mar; C: described, no date],
            // terminPlatnosci becomes 1 Mar and A is flagged terminGlowny, 5 Mar goes to
            // dodatkoweTerminyPlatnosci, and C is stored as a description with a null termin.
            for (var tp : tpAll) {
                if (tp == null) continue;
                var data = toLocalDate(tp.getTermin());
                var jxbOpis = tp.getTerminOpis();
                if (jxbOpis != null) {
                    var o = new FakturaTerminOpis();
                    o.setTermin(data);
                    o.setIlosc(jxbOpis.getIlosc());
                    o.setJednostka(jxbOpis.getJednostka());
                    o.setZdarzeniePoczatkowe(jxbOpis.getZdarzeniePoczatkowe());
                    db.getTerminyPlatnosciOpisy().add(o);
                    // A described term without a date never becomes the main one.
                    if (data != null && !firstDateAssigned) {
                        db.setTerminPlatnosci(data);
                        firstDateAssigned = true;
                        o.setTerminGlowny(true);
                    }
                } else if (data != null) {
                    if (!firstDateAssigned) {
                        db.setTerminPlatnosci(data);
                        firstDateAssigned = true;
                    } else {
                        db.getDodatkoweTerminyPlatnosci().add(data);
                    }
                }
            }
        }
        var dalszeRachunki = new ArrayList<FakturaRachunekBankowy>();
        if (!pl.getRachunekBankowies().isEmpty()) {
            var rb = pl.getRachunekBankowies().get(0);
            db.setNumerRachunku(rb.getNrRB());
            db.setNazwaBanku(rb.getNazwaBanku());
            db.setSwift(rb.getSWIFT());
            db.setOpisRachunku(rb.getOpisRachunku());
            db.setRachunekWlasnyBanku(rb.getRachunekWlasnyBanku());
            // Setting the emit flag lets write output this account again whatever the payment form
            // is.
            db.setEmitRachunekBankowy(true);
            for (var dalszy : pl.getRachunekBankowies().subList(1, pl.getRachunekBankowies().size())) {
                if (dalszy == null) continue;
                dalszeRachunki.add(new FakturaRachunekBankowy(dalszy.getNrRB(),
                        dalszy.getSWIFT(), dalszy.getRachunekWlasnyBanku(),
                        dalszy.getNazwaBanku(), dalszy.getOpisRachunku()));
            }
        } 
        // Without accounts, the single-account fields are cleared and the flag is turned off.
        if (pl.getRachunekBankowies().isEmpty()) {
            db.wyczyscRachunekBankowy();
            db.setEmitRachunekBankowy(false);
        } 
        // setAll replaces the whole list, which makes it empty when there is at most one account.
        db.getDalszeRachunkiBankowe().setAll(dalszeRachunki);
        // Factor accounts are cleared and rebuilt from the XML, and null entries are skipped.
        db.getRachunkiFaktora().clear();
        if (pl.getRachunekBankowyFaktoras() != null
                && !pl.getRachunekBankowyFaktoras().isEmpty()) {
            for (var rf : pl.getRachunekBankowyFaktoras()) {
                if (rf == null) continue;
                var r = new FakturaRachunekFaktora();
                r.setNrRb(rf.getNrRB());
                r.setSwift(rf.getSWIFT());
                r.setRachunekWlasnyBanku(rf.getRachunekWlasnyBanku());
                r.setNazwaBanku(rf.getNazwaBanku());
                r.setOpisRachunku(rf.getOpisRachunku());
                db.getRachunkiFaktora().add(r);
            }
        }
        // The payment form is overwritten only when the XML has one; otherwise the earlier db
        // value stays. The fields below are overwritten even when they are null.
        if (pl.getFormaPlatnosci() != null) db.setFormaPlatnosci(pl.getFormaPlatnosci().intValue());
        db.setPlatnoscInna(isFlag1(pl.getPlatnoscInna()));
        db.setLinkDoPlatnosci(pl.getLinkDoPlatnosci());
        db.setIpkSeF(pl.getIPKSeF());
    }
}
