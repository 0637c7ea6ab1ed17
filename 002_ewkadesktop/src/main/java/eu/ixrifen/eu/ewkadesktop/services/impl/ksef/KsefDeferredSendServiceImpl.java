/*
 * Answers questions about offline-issued invoices that still wait for KSeF for one NIP: how many
 * wait, which are past or near their send deadline, and which need a technical correction. Every
 * query starts again from FakturaService's list. wyslijZalegle splits that list three ways.
 * Invoices needing a technical correction become failure items, SENT_UNCONFIRMED invoices become
 * pending items, and only the rest go to sendInvoices. The results are then merged back into the
 * order of the original list. The clock, replaceable through setClock, decides what counts as past
 * or near a deadline.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.helpers.KorektaTechniczna;
import eu.ixrifen.eu.ewkadesktop.helpers.Liczebnik;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefBatchSendItemResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefBatchSendResult;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefDeferredSendService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSendInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * Wysyłka zaległych faktur wystawionych offline.
 *
 * <p>Listę faktur czekających na wysyłkę dostarcza {@link FakturaService} —
 * ten serwis odpowiada na pytania operacyjne (ile czeka, co jest po terminie,
 * co wymaga korekty technicznej) i przekazuje wysyłkę do
 * {@link KsefSendInvoiceService#sendInvoices(List, Consumer)}.
 */
@Slf4j
@Singleton
public class KsefDeferredSendServiceImpl implements KsefDeferredSendService {

    private final FakturaService fakturaService;
    private final KsefSendInvoiceService sendInvoiceService;

    // Zegar wstrzykiwalny w teście — "po terminie" zależy od LocalDateTime.now().
    private Clock clock = Clock.systemDefaultZone();

    @Inject
    public KsefDeferredSendServiceImpl(FakturaService fakturaService,
                                       KsefSendInvoiceService sendInvoiceService) {
        this.fakturaService = fakturaService;
        this.sendInvoiceService = sendInvoiceService;
    }

    /**
     * Replaces the clock used by every deadline check; package visibility lets tests in the same
     * package use it.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    @Override
    public List<FakturaDb> doWyslania(String kontekstNip) {
        // Each query below calls this again, so each one reflects the current database contents.
        return fakturaService.findOfflineDoWyslania(kontekstNip);
    }

    @Override
    public long liczbaDoWyslania(String kontekstNip) {
        return fakturaService.countOfflineDoWyslania(kontekstNip);
    }

    @Override
    public List<FakturaDb> poTerminie(String kontekstNip) {
        // Only a deadline strictly before now counts as overdue; a deadline equal to now does not.
        LocalDateTime teraz = LocalDateTime.now(clock);
        return doWyslania(kontekstNip).stream()
                .filter(f -> f.getTerminWysylki() != null && f.getTerminWysylki().isBefore(teraz))
                .toList();
    }

    @Override
    public List<FakturaDb> bliskoTerminu(String kontekstNip, int godzin) {
        LocalDateTime teraz = LocalDateTime.now(clock);
        // The window runs from now to now plus the given hours, both ends included. With 24, a
        // deadline 10 hours or exactly 24 hours ahead is kept and one 25 hours ahead is not; a
        // negative value always gives an empty list.
        LocalDateTime granica = teraz.plusHours(godzin);
        return doWyslania(kontekstNip).stream()
                .filter(f -> f.getTerminWysylki() != null)
                // Termin od teraz do granicy włącznie; faktury po terminie są pomijane.
                .filter(f -> !f.getTerminWysylki().isBefore(teraz))
                .filter(f -> !f.getTerminWysylki().isAfter(granica))
                .toList();
    }

    @Override
    public List<FakturaDb> wymagajaceKorektyTechnicznej(String kontekstNip) {
        return doWyslania(kontekstNip).stream()
                .filter(KorektaTechniczna::wymagana)
                .toList();
    }

    @Override
    public KsefBatchSendResult wyslijZalegle(String kontekstNip, Consumer<String> postep) throws Exception {
        List<FakturaDb> wszystkie = doWyslania(kontekstNip);
        // With an empty backlog nothing is sent, and the result has a null session reference and
        // no items.
        if (wszystkie.isEmpty()) {
            log.debug("Brak faktur offline do wysłania dla NIP {}", kontekstNip);
            return new KsefBatchSendResult(null, List.of());
        }

        // Faktury wymagające korekty technicznej nie trafiają do wysyłki —
        // zwracamy je jako pozycje z błędem i wskazówką, co zrobić.
        List<KsefBatchSendItemResult> wymagajaceKorekty = wszystkie.stream()
                .filter(KorektaTechniczna::wymagana)
                .map(f -> KsefBatchSendItemResult.failure(f.getId(), f.getNumerFaktury(), null,
                        "Odrzucona przez KSeF (" + KorektaTechniczna.przyczynaOdrzucenia(f) + ") — wyślij korektę "
                                + "techniczną z menu kontekstowego faktury; ponowna wysyłka tego samego dokumentu "
                                + "zostanie odrzucona ponownie."))
                .toList();

        // SENT_UNCONFIRMED — wysłana do KSeF, ale bez potwierdzenia statusu;
        // takich faktur nie wysyłamy ponownie.
        List<KsefBatchSendItemResult> bezPotwierdzenia = wszystkie.stream()
                .filter(f -> f.getLocalStatus() == LocalStatus.SENT_UNCONFIRMED)
                .map(f -> KsefBatchSendItemResult.pending(f.getId(), f.getNumerFaktury(), null,
                        "Wysłana do KSeF, ale bez potwierdzenia statusu. NIE wysyłaj jej ponownie — "
                                + "użyj akcji „Sprawdź status w KSeF”."))
                .toList();

        // The remainder leaves out both groups above; only these invoices are sent.
        List<FakturaDb> zalegle = wszystkie.stream()
                .filter(f -> !KorektaTechniczna.wymagana(f))
                .filter(f -> f.getLocalStatus() != LocalStatus.SENT_UNCONFIRMED)
                .toList();
        if (!wymagajaceKorekty.isEmpty()) {
            log.info("Pomijam {} faktur offline wymagających korekty technicznej dla NIP {}",
                    wymagajaceKorekty.size(), kontekstNip);
        }
        List<KsefBatchSendItemResult> pominiete = new ArrayList<>(wymagajaceKorekty);
        pominiete.addAll(bezPotwierdzenia);
        // When nothing is left to send, only the skipped items are returned, with a null session
        // reference.
        if (zalegle.isEmpty()) {
            return new KsefBatchSendResult(null, pominiete);
        }

        // Used only in the log line and the progress text; each invoice is compared with a fresh
        // reading of the clock.
        long poTerminie = zalegle.stream()
                .filter(f -> f.getTerminWysylki() != null && f.getTerminWysylki().isBefore(LocalDateTime.now(clock)))
                .count();
        log.info("Wysyłka zaległych faktur offline dla NIP {}: {} faktur, z tego {} po terminie",
                kontekstNip, zalegle.size(), poTerminie);

        if (postep != null) {
            // Liczebnik picks the Polish noun form that fits the count, as in one, a few or many
            // invoices.
            postep.accept("Wysyłanie " + Liczebnik.zLiczba(zalegle.size(),
                    "faktury wystawionej offline", "faktur wystawionych offline", "faktur wystawionych offline")
                    + (poTerminie > 0 ? " (po terminie: " + poTerminie + ")" : "") + "...");
        }

        KsefBatchSendResult wynik = sendInvoiceService.sendInvoices(zalegle, postep);
        // With nothing skipped, the send result is returned unchanged, in the item order
        // sendInvoices produced.
        if (pominiete.isEmpty()) {
            return wynik;
        }
        // Pozycje w kolejności faktur do wysłania; pozostałe na końcu.
        Map<Long, KsefBatchSendItemResult> poId = new LinkedHashMap<>();
        // Sent items go in first, then skipped ones; a later put with the same invoice id replaces
        // the earlier item but keeps its place.
        wynik.items().forEach(pozycja -> poId.put(pozycja.fakturaId(), pozycja));
        pominiete.forEach(pozycja -> poId.put(pozycja.fakturaId(), pozycja));
        List<KsefBatchSendItemResult> pozycje = new ArrayList<>();
        // Rebuilds the original order. For example, with A, B, C where B was skipped and A and C
        // were sent, the result is A, B, C.
        for (FakturaDb faktura : wszystkie) {
            KsefBatchSendItemResult pozycja = poId.remove(faktura.getId());
            if (pozycja != null) {
                pozycje.add(pozycja);
            }
        }
        // Items whose invoice id is not in the original list are appended at the end.
        pozycje.addAll(poId.values());
        // The session reference and mode are taken over from the send result.
        return new KsefBatchSendResult(wynik.sessionReference(), wynik.tryb(), pozycje);
    }
}
