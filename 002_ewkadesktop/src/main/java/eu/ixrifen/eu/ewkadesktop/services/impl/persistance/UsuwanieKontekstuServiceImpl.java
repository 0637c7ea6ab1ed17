/*
 * Deletes a context and all the data tied to its NIP in two steps. dane gathers what would go: the
 * chosen context, any other contexts whose NIP normalizes to the same value, and counts of
 * invoices, contractors and products. usun takes the confirmed result of dane and holds a context
 * lease from DzierzawyKontekstow for the whole run. Under that lease it refuses the active
 * context, makes a backup outside rotation, and then hands the deletion to KontekstService. A
 * failed backup stops the run before anything is deleted.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.dto.DaneUsuwaniaKontekstu;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaWToku;
import eu.ixrifen.eu.ewkadesktop.model.dto.PodsumowanieUsuwania;
import eu.ixrifen.eu.ewkadesktop.model.dto.WynikUsuwaniaKontekstu;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.KontekstUsuwanieMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PostepUsuwania;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UsuwanieKontekstuService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.BackupService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UsuwanieKontekstuServiceImpl implements UsuwanieKontekstuService {

    /** Domyślny limit oczekiwania na operację serwera MCP. */
    static final Duration LIMIT_OCZEKIWANIA = Duration.ofSeconds(30);

    private final DzierzawyKontekstow dzierzawy;
    private final BackupService backupService;
    private final KontekstService kontekstService;
    private final FakturaMapper fakturaMapper;
    private final KontekstUsuwanieMapper usuwanieMapper;
    private final UstawieniaService ustawienia;
    /**
     * This is the wait limit passed to dzierzawy.zacznijUsuwanie when usun acquires the lease.
     */
    private final Duration limitOczekiwania;

    @Inject
    public UsuwanieKontekstuServiceImpl(DzierzawyKontekstow dzierzawy,
                                        BackupService backupService,
                                        KontekstService kontekstService,
                                        FakturaMapper fakturaMapper,
                                        KontekstUsuwanieMapper usuwanieMapper,
                                        UstawieniaService ustawienia) {
        // Guice uses this constructor, and it applies the 30-second default. The second
        // constructor lets a caller choose another limit.
        this(dzierzawy, backupService, kontekstService, fakturaMapper,
                usuwanieMapper, ustawienia, LIMIT_OCZEKIWANIA);
    }

    /** Konstruktor z limitem oczekiwania. */
    public UsuwanieKontekstuServiceImpl(DzierzawyKontekstow dzierzawy,
                                        BackupService backupService,
                                        KontekstService kontekstService,
                                        FakturaMapper fakturaMapper,
                                        KontekstUsuwanieMapper usuwanieMapper,
                                        UstawieniaService ustawienia,
                                        Duration limitOczekiwania) {
        this.dzierzawy = dzierzawy;
        this.backupService = backupService;
        this.kontekstService = kontekstService;
        this.fakturaMapper = fakturaMapper;
        this.usuwanieMapper = usuwanieMapper;
        this.ustawienia = ustawienia;
        this.limitOczekiwania = limitOczekiwania;
    }

    @Override
    public DaneUsuwaniaKontekstu dane(Kontekst kontekst) {
        // The normalized NIP drives every count and the sibling match. The chosen context itself
        // is listed first with its raw NIP.
        String nip = TaxIdValidator.normalize(kontekst.getNip());

        List<DaneUsuwaniaKontekstu.KontekstUsuwany> konteksty = new ArrayList<>();
        konteksty.add(new DaneUsuwaniaKontekstu.KontekstUsuwany(kontekst.getNip(), kontekst.getNazwa()));
        // Other contexts are added only if their raw NIP differs from the chosen one but
        // normalizes to the same value. They are sorted by raw NIP and placed after the chosen
        // context.
        kontekstService.getAllKonteksty().stream()
                .filter(k -> !k.getNip().equals(kontekst.getNip()))
                .filter(k -> TaxIdValidator.normalize(k.getNip()).equals(nip))
                .sorted(Comparator.comparing(Kontekst::getNip))
                .forEach(k -> konteksty.add(
                        new DaneUsuwaniaKontekstu.KontekstUsuwany(k.getNip(), k.getNazwa())));

        long sprzedaz = usuwanieMapper.liczbaFakturSprzedazy(nip);
        long zakup = usuwanieMapper.liczbaFakturZakupu(nip);
        // The remaining invoice count is derived by subtraction. For example, 10 invoices with 6
        // sales and 3 purchases leave 1.
        return new DaneUsuwaniaKontekstu(
                konteksty,
                sprzedaz,
                zakup,
                usuwanieMapper.liczbaFaktur(nip) - sprzedaz - zakup,
                usuwanieMapper.liczbaKontrahentow(nip),
                usuwanieMapper.liczbaProduktow(nip),
                FakturaWToku.zlacz(
                        fakturaMapper.findDoWyslaniaLubBezPotwierdzenia(nip),
                        fakturaMapper.findOfflineNiewyslaneKontekstu(nip)));
    }

    @Override
    public PodsumowanieUsuwania usun(Kontekst kontekst,
                                     DaneUsuwaniaKontekstu potwierdzone,
                                     PostepUsuwania postep) throws InterruptedException {
        // The raw NIP goes to the lease and the backup. aktywny normalizes both sides itself.
        String nip = kontekst.getNip();
        // Progress is reported before the lease call, so this message is visible while that call
        // runs.
        postep.zglos("Oczekiwanie na zakończenie operacji serwera MCP w tym kontekście", 0, -1);
        // Dzierżawa trzymana przez cały czas trwania usunięcia.
        try (DzierzawyKontekstow.UsuwanieKontekstu usuwanie =
                     dzierzawy.zacznijUsuwanie(nip, limitOczekiwania)) {
            // Zaznaczony kontekst nie może być aktywny.
            if (aktywny(nip)) {
                // This throw happens inside try-with-resources, so the lease is still closed.
                throw new AktywnyKontekstException();
            }
            // Kopia przed usunięciem — jej niepowodzenie przerywa operację.
            postep.zglos("Kopia zapasowa bazy", 0, -1);
            File kopia;
            try {
                // Any failure is wrapped in KopiaNieudanaException. Because it throws,
                // kontekstService.usun is never reached without a backup file.
                kopia = backupService.createBackupPrzedUsunieciem(nip);
            } catch (Exception e) {
                throw new KopiaNieudanaException(e);
            }
            // The deletion uses the NIPs from the confirmed data rather than recomputing them.
            // This way it removes exactly what the caller confirmed.
            WynikUsuwaniaKontekstu wynik = kontekstService.usun(nip, potwierdzone.nipy(), postep);
            log.info("Usunięto konteksty {}: faktur {}, kontrahentów {}, produktów {}; kopia {}",
                    potwierdzone.nipy(), wynik.faktury(), wynik.kontrahenci(), wynik.produkty(),
                    kopia.getName());
            // The summary carries the backup path, so the caller can find the copy made just
            // before the deletion.
            return new PodsumowanieUsuwania(potwierdzone.konteksty(), wynik, kopia.toPath());
        }
    }

    /** Czy aktywny kontekst z ustawień to podany NIP. */
    private boolean aktywny(String nip) {
        // When no active context is set, the Optional is empty and the result is false.
        return ustawienia.getKontekstNip()
                .map(TaxIdValidator::normalize)
                .filter(TaxIdValidator.normalize(nip)::equals)
                .isPresent();
    }
}
