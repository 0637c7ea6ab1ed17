/*
 * Builds a 30-day cash-flow forecast for one context NIP and keeps the per-counterparty settlement
 * markers and the tracking start date it relies on. forecast first reads the markers and the start
 * date, which also moves the query's lower bound earlier. It then fetches invoice rows from
 * FakturaMapper and filters each one by direction, issued state and amount. A settled row is only
 * counted, an overdue one goes to the overdue list, and the rest are forecast and split into weeks
 * by CashflowWeeks. The remaining methods read and write those markers through
 * RozliczenieKontrahentaMapper and the start date through UstawieniaService.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.helpers.CashflowWeeks;
import eu.ixrifen.eu.ewkadesktop.helpers.CounterpartyKey;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceDirectionClassifier;
import eu.ixrifen.eu.ewkadesktop.helpers.SettlementMarkers;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowDirection;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowForecast;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowItem;
import eu.ixrifen.eu.ewkadesktop.persistance.TabeleKontekstu;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.RozliczenieKontrahentaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.CashflowItemRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.RozliczenieKontrahentaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.CashflowService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Prognoza przepływów pieniężnych kontekstu na 30 dni: wpływy z faktur sprzedaży i obciążenia
 * z faktur zakupu. Kierunek rozstrzyga {@link InvoiceDirectionClassifier} względem NIP kontekstu.
 * Pozycje rozliczone znacznikiem kontrahenta albo datą startu śledzenia zapłat są pomijane,
 * a pozycje z terminem przed dniem prognozy trafiają do zaległych.
 */
@Slf4j
@Singleton
public class CashflowServiceImpl implements CashflowService {

    private final FakturaMapper fakturaMapper;
    private final RozliczenieKontrahentaMapper rozliczenieMapper;
    private final UstawieniaService ustawieniaService;

    @Inject
    public CashflowServiceImpl(FakturaMapper fakturaMapper,
                               RozliczenieKontrahentaMapper rozliczenieMapper,
                               UstawieniaService ustawieniaService) {
        this.fakturaMapper = fakturaMapper;
        this.rozliczenieMapper = rozliczenieMapper;
        this.ustawieniaService = ustawieniaService;
    }

    @Override
    public CashflowForecast forecast(String kontekstNip, LocalDate dzien) {
        // Adding 29 days gives an inclusive window of 30 days, day 1 through day 30. It is
        // computed before the null check so the empty forecast still carries both bounds, or null
        // when dzien is null.
        LocalDate doDnia = dzien == null ? null : dzien.plusDays(29L);
        if (kontekstNip == null || kontekstNip.isBlank() || dzien == null) {
            return CashflowForecast.empty(dzien, doDnia);
        }

        // Markers are built before the query because the tracking start date they carry can lower
        // the fetch bound.
        SettlementMarkers znaczniki = znaczniki(kontekstNip, dzien);
        // Gdy data startu śledzenia jest wcześniejsza niż dzień prognozy, faktury pobiera się od niej,
        // żeby nierozliczone pozycje sprzed dnia prognozy trafiły do zaległych.
        LocalDate od = (znaczniki.dataStartuSledzenia() != null && znaczniki.dataStartuSledzenia().isBefore(dzien))
                ? znaczniki.dataStartuSledzenia() : dzien;
        // Example: with tracking started 10 days before dzien, rows from that start to doDnia are
        // fetched, and those due before dzien can land in the overdue list.
        List<CashflowItemRow> wiersze = fakturaMapper.findCashflowItems(kontekstNip, od, doDnia);

        List<CashflowItem> pozycje = new ArrayList<>();
        List<CashflowItem> zalegle = new ArrayList<>();
        int bezKierunku = 0;
        int nieWystawione = 0;
        int rozliczone = 0;
        int bezKursu = 0;
        // Filters run in a fixed order: direction, issued state for sales, non-zero amount, then
        // settlement, then overdue versus forecast. Each skipped row adds to at most one counter,
        // and zero-amount rows add to none.
        for (CashflowItemRow wiersz : wiersze) {
            CashflowDirection kierunek = kierunek(kontekstNip, wiersz);
            if (kierunek == null) {
                bezKierunku++; // ani sprzedaż, ani zakup względem kontekstu
                continue;
            }

            // Faktura sprzedaży wchodzi do prognozy dopiero, gdy jest wystawionym dokumentem.
            if (kierunek == CashflowDirection.WPLYW && !wystawiona(wiersz)) {
                nieWystawione++;
                continue;
            }

            // Bez kwoty w PLN o pominięciu pozycji decyduje kwota w walucie dokumentu.
            boolean bezKwotyPln = wiersz.getKwotaDoZaplatyPln() == null;
            // Example: an EUR invoice with a null PLN amount and 100 in the document currency is
            // kept and counted as lacking a rate. If both amounts are null, zero treats the amount
            // as 0 and the row is dropped.
            BigDecimal kwotaDokumentu = bezKwotyPln ? wiersz.getKwotaDoZaplaty() : wiersz.getKwotaDoZaplatyPln();
            if (zero(kwotaDokumentu).signum() == 0) {
                continue; // nic do zapłaty
            }
            if (bezKwotyPln) {
                bezKursu++;
            }

            CashflowItem pozycja = zloz(wiersz, kierunek);
            // Settlement is checked before the due date, so a settled row is never reported as
            // overdue.
            if (znaczniki.rozliczona(pozycja.kluczKontrahenta(), kierunek, pozycja.terminPlatnosci())) {
                rozliczone++;
            } else if (pozycja.terminPlatnosci().isBefore(dzien)) {
                zalegle.add(pozycja);
            } else {
                pozycje.add(pozycja);
            }
        }

        if (nieWystawione > 0) {
            log.debug("Prognoza cash-flow: pominięto {} faktur sprzedaży, które nie są jeszcze dokumentem (szkic, przygotowana do wysyłki, odrzucona)", nieWystawione);
        }
        if (bezKierunku > 0) {
            log.debug("Prognoza cash-flow: pominięto {} faktur bez rozstrzygniętego kierunku względem kontekstu", bezKierunku);
        }
        if (bezKursu > 0) {
            log.info("Prognoza cash-flow: {} faktur walutowych bez kursu (brak kursu NBP, kursu w dokumencie i VAT w PLN) — w prognozie bez kwoty w PLN", bezKursu);
        }
        if (rozliczone > 0) {
            log.debug("Prognoza cash-flow: {} faktur uznanych za rozliczone (znacznik kontrahenta albo termin przed datą startu śledzenia)", rozliczone);
        }

        // Only current items are split into weeks; overdue ones are returned separately.
        // List.copyOf gives unmodifiable snapshots, and the last argument records whether a
        // tracking start date is in effect.
        return new CashflowForecast(dzien, doDnia, CashflowWeeks.podziel(dzien, doDnia, pozycje),
                List.copyOf(pozycje), List.copyOf(zalegle), znaczniki.dataStartuSledzenia() != null);
    }

    private SettlementMarkers znaczniki(String kontekstNip, LocalDate dzien) {
        LocalDate start = dataStartuSledzenia(kontekstNip);
        // A start date later than dzien is passed as null, so a future start settles nothing, and
        // forecast's start-date flag is then false.
        return SettlementMarkers.z(start != null && start.isAfter(dzien) ? null : start,
                rozliczenieMapper.findByKontekst(kontekstNip));
    }

    @Override
    public void oznaczRozliczone(String kontekstNip, String kluczKontrahenta, CashflowDirection kierunek,
                                 String nazwaKontrahenta, LocalDate rozliczonyDo) {
        // Incomplete input is ignored silently. The counterparty name may be null, and the
        // direction is stored by its enum name.
        if (kontekstNip == null || kluczKontrahenta == null || kierunek == null || rozliczonyDo == null) {
            return;
        }
        RozliczenieKontrahentaDb znacznik = new RozliczenieKontrahentaDb();
        znacznik.setKontekstNip(kontekstNip);
        znacznik.setKluczKontrahenta(kluczKontrahenta);
        znacznik.setKierunek(kierunek.name());
        znacznik.setNazwaKontrahenta(nazwaKontrahenta);
        znacznik.setRozliczonyDo(rozliczonyDo);
        znacznik.setZmieniono(LocalDateTime.now());
        rozliczenieMapper.zapisz(znacznik);
    }

    @Override
    public List<RozliczenieKontrahentaDb> rozliczenia(String kontekstNip) {
        // A null or blank NIP returns an empty list without querying.
        return kontekstNip == null || kontekstNip.isBlank() ? List.of() : rozliczenieMapper.findByKontekst(kontekstNip);
    }

    @Override
    public void cofnijRozliczenie(long id) {
        rozliczenieMapper.usun(id);
    }

    @Override
    public LocalDate dataStartuSledzenia(String kontekstNip) {
        // Missing, blank or unparseable values all mean no start date, so the forecast proceeds as
        // if tracking were never set.
        if (kontekstNip == null || kontekstNip.isBlank()) {
            return null;
        }
        String wartosc = ustawieniaService.getGlobalSetting(kluczDatyStartu(kontekstNip), null);
        if (wartosc == null || wartosc.isBlank()) {
            return null;
        }
        try {
            // Parses the ISO yyyy-MM-dd form that zapiszDateStartuSledzenia writes with
            // LocalDate.toString.
            return LocalDate.parse(wartosc);
        } catch (RuntimeException e) {
            log.warn("Nieczytelna data startu śledzenia zapłat w ustawieniach — pomijam", e);
            return null;
        }
    }

    @Override
    public void zapiszDateStartuSledzenia(String kontekstNip, LocalDate dzien) {
        if (kontekstNip == null || kontekstNip.isBlank() || dzien == null) {
            return;
        }
        ustawieniaService.saveGlobalSetting(kluczDatyStartu(kontekstNip), dzien.toString());
    }

    /** Klucz ustawienia z datą startu śledzenia zapłat dla kontekstu. */
    static String kluczDatyStartu(String kontekstNip) {
        // There is one start-date setting per context NIP, keyed by TabeleKontekstu.
        return TabeleKontekstu.kluczDatySledzeniaZaplat(kontekstNip);
    }

    /**
     * Czy faktura jest już wystawionym dokumentem: tryb offline, brak statusu lokalnego albo
     * status inny niż szkic, przygotowana do wysyłki lub błąd.
     */
    private static boolean wystawiona(CashflowItemRow wiersz) {
        // Offline mode counts as issued regardless of the local status.
        if (Boolean.TRUE.equals(wiersz.getTrybOffline())) {
            return true;
        }
        Integer status = wiersz.getLocalStatus();
        if (status == null) {
            return true;
        }
        // The Integer status is unboxed here, which is safe because null was handled above.
        return status != LocalStatus.DRAFT.getCode()
                && status != LocalStatus.PREPARED_TO_SEND.getCode()
                && status != LocalStatus.ERROR.getCode();
    }

    private CashflowDirection kierunek(String kontekstNip, CashflowItemRow wiersz) {
        // Sales is tested first, so a row that matches both sales and purchase is treated as an
        // inflow.
        if (InvoiceDirectionClassifier.isSales(kontekstNip, wiersz.getSprzedawcaNip())) {
            return CashflowDirection.WPLYW;
        }
        if (InvoiceDirectionClassifier.isPurchase(kontekstNip, wiersz.getSprzedawcaNip(), wiersz.getNabywcaNip())) {
            return CashflowDirection.OBCIAZENIE;
        }
        return null;
    }

    private CashflowItem zloz(CashflowItemRow wiersz, CashflowDirection kierunek) {
        boolean wplyw = kierunek == CashflowDirection.WPLYW;
        // An inflow is keyed by the buyer with all of its identifiers. An outflow is keyed by the
        // seller's NIP and name only, with the other identifier slots left null.
        String klucz = wplyw
                ? CounterpartyKey.klucz(wiersz.getNabywcaNip(), wiersz.getNabywcaPrefiksUe(), wiersz.getNabywcaNrVatUe(),
                wiersz.getNabywcaKodKrajuTin(), wiersz.getNabywcaNrId(), wiersz.getNabywcaNazwa())
                : CounterpartyKey.klucz(wiersz.getSprzedawcaNip(), null, null, null, null, wiersz.getSprzedawcaNazwa());
        return new CashflowItem(
                wiersz.getId(),
                wiersz.getNumerFaktury(),
                wiersz.getTerminPlatnosci(),
                kierunek,
                klucz,
                wplyw ? wiersz.getNabywcaNazwa() : wiersz.getSprzedawcaNazwa(),
                wiersz.getKodWaluty(),
                zero(wiersz.getKwotaDoZaplaty()),
                wiersz.getKwotaDoZaplatyPln());
    }

    private static BigDecimal zero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
