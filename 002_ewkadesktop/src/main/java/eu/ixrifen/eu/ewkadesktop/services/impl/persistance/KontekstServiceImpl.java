/*
 * Stores contexts, keyed by NIP, together with their bank accounts through MyBatis mappers, and
 * deletes a context with all data that hangs off it. create and update first write the context
 * row, then insert each bank account stamped with the context's NIP; update deletes the stored
 * accounts beforehand, so the given list replaces them. usun runs as one transaction. It checks
 * that the stored contexts for the normalized NIP still match the caller's confirmation, then
 * deletes invoice child rows, invoices in batches, other per-context data and finally the context
 * rows. It reports progress through the PostepUsuwania callback as it goes.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.dto.WynikUsuwaniaKontekstu;
import eu.ixrifen.eu.ewkadesktop.persistance.TabeleKontekstu;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.KontekstKontaBankoweMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.KontekstMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.KontekstUsuwanieMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.KontaBankowe;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PostepUsuwania;

import java.util.HashSet;
import java.util.List;

import org.mybatis.guice.transactional.Transactional;

public class KontekstServiceImpl implements KontekstService {

    /**
     * Rozmiar paczki faktur usuwanych jednym poleceniem SQL.
     */
    /* pkg-private */ static final int PACZKA_FAKTUR = 500;

    private final KontekstMapper kontekstMapper;
    private final KontekstKontaBankoweMapper kontaMapper;
    private final KontekstUsuwanieMapper usuwanieMapper;

    /**
     * Guice supplies all three mappers; the class keeps no other state, so calls share nothing but
     * the database.
     */
    @Inject
    public KontekstServiceImpl(KontekstMapper kontekstMapper, KontekstKontaBankoweMapper kontaMapper,
                               KontekstUsuwanieMapper usuwanieMapper) {
        this.kontekstMapper = kontekstMapper;
        this.kontaMapper = kontaMapper;
        this.usuwanieMapper = usuwanieMapper;
    }

    @Override
    public List<Kontekst> getAllKonteksty() {
        return kontekstMapper.findAll();
    }

    @Override
    public Kontekst findByNip(String nip) {
        return kontekstMapper.findByNip(nip);
    }

    /**
     * The context row goes in before its accounts so each account can carry the context's NIP; a
     * null account list writes only the context.
     */
    @Override
    @Transactional
    public void create(Kontekst kontekst) {
        kontekstMapper.create(kontekst);
        if (kontekst.getKontaBankowe() != null) {
            for (KontaBankowe konto : kontekst.getKontaBankowe()) {
                konto.setKontekstNip(kontekst.getNip());
                kontaMapper.create(konto);
            }
        }
    }

    @Override
    @Transactional
    public WynikUsuwaniaKontekstu usun(String nipKontekstu, List<String> potwierdzone, PostepUsuwania postep) {
        // Every lookup and delete below uses the normalized NIP, while the raw argument appears
        // only in error messages.
        var nip = TaxIdValidator.normalize(nipKontekstu);
        // Both sides are compared as sets, so order and duplicates do not matter. If a context
        // with this NIP was added or removed after the user confirmed, the method throws before
        // anything is deleted.
        var zPotwierdzenia = new HashSet<>(potwierdzone);
        var stan = new HashSet<>(usuwanieMapper.nipyKontekstow(nip));
        if (!stan.equals(zPotwierdzenia)) {
            throw new IllegalStateException(
                "Konteksty z NIP-em " + nipKontekstu + " zmieniły się od potwierdzenia usunięcia.");
        }

        // The counts are read before any deletion because the result reports what existed, not
        // what is left.
        var liczbaKontrahentow = usuwanieMapper.liczbaKontrahentow(nip);
        var liczbaProduktow = usuwanieMapper.liczbaProduktow(nip);

        // Invoice ids are collected up front, PLN and foreign-currency separately, and their
        // combined size is the total used for progress.
        var pln = usuwanieMapper.idFakturWPln(nip);
        var waluty = usuwanieMapper.idFakturWWalutach(nip);
        var wszystkie = pln.size() + waluty.size();

        var podrzedne = TabeleKontekstu.PODRZEDNE;
        // Child rows of invoices go first, one table at a time; with five tables the third call
        // reports 3 of 5.
        for (var i = 0; i < podrzedne.size(); i++) {
            var p = podrzedne.get(i);
            usuwanieMapper.usunPodrzedneFaktur(p.tabela(), p.kolumna(), nip);
            postep.zglos("Usuwanie danych faktur", i + 1, podrzedne.size());
        }

        var usuniete = 0;
        for (var listaIdFaktur : List.of(pln, waluty)) {
            // Ids are cut into sublists of at most PACZKA_FAKTUR. For example, 1200 PLN ids give
            // ranges 0–499, 500–999 and 1000–1199, so there are three usunFaktury calls, and then
            // the same loop runs over the currency list.
            for (var od = 0; od < listaIdFaktur.size(); od += PACZKA_FAKTUR) {
                var paczka = listaIdFaktur.subList(od, Math.min(od + PACZKA_FAKTUR, listaIdFaktur.size()));
                usuniete += usuwanieMapper.usunFaktury(paczka);
                // Progress is the running sum of rows reported deleted by usunFaktury, measured
                // against the number of ids collected earlier.
                postep.zglos("Usuwanie faktur", usuniete, wszystkie);
            }
        }
        // This reports the full total even when no invoices existed, for example 0 of 0.
        postep.zglos("Usuwanie pozostałych danych kontekstu", wszystkie, wszystkie);

        // These per-context tables are cleared only after the invoices, and before the context row
        // itself.
        usuwanieMapper.usunKontrahentow(nip);
        usuwanieMapper.usunProdukty(nip);
        usuwanieMapper.usunLiczniki(nip);
        usuwanieMapper.usunCertyfikatyOffline(nip);
        usuwanieMapper.usunRozliczenia(nip);
        usuwanieMapper.usunDokumentyJpk(nip);
        usuwanieMapper.usunUstawieniaKontekstu(nip);
        // Global settings carry no context column, so their keys are derived from the NIP and
        // deleted one by one.
        for (var klucz : TabeleKontekstu.kluczeUstawienGlobalnych(nip)) {
            usuwanieMapper.usunUstawienieGlobalne(klucz);
        }
        // The bank accounts of each confirmed context go with it.
        potwierdzone.forEach(kontaMapper::deleteAllByKontekstNip);
        /* Liczba usuniętych wierszy kontekstu musi zgadzać się z potwierdzeniem. */
        var usunieteKonteksty = usuwanieMapper.usunKontekst(nip);
        // The number of deleted context rows must equal the number of confirmed NIPs; otherwise
        // the method throws inside the transaction.
        if (usunieteKonteksty != potwierdzone.size()) {
            throw new IllegalStateException(
                "Usunięto " + usunieteKonteksty + " wierszy kontekstu z NIP-em " + nipKontekstu +
                " zamiast " + potwierdzone.size() + ".");
        }

        // The invoice count is what was actually deleted, while the contractor and product counts
        // were taken before deletion.
        return new WynikUsuwaniaKontekstu(usuniete, liczbaKontrahentow, liczbaProduktow);
    }

    /**
     * Accounts are replaced wholesale: all rows for the NIP are deleted, then the given list is
     * re-inserted, so a null list leaves the context with no accounts.
     */
    @Override
    @Transactional
    public void update(Kontekst kontekst) {
        kontekstMapper.update(kontekst);
        kontaMapper.deleteAllByKontekstNip(kontekst.getNip());
        if (kontekst.getKontaBankowe() != null) {
            for (KontaBankowe konto : kontekst.getKontaBankowe()) {
                konto.setKontekstNip(kontekst.getNip());
                kontaMapper.create(konto);
            }
        }
    }
}
