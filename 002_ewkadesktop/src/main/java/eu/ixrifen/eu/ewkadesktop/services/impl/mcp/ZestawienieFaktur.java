/*
 * Builds an invoice summary from one aggregate query whose rows are grouped by currency and
 * invoice kind, summing them per currency, per kind and per VAT-rate bucket; proformas appear per
 * kind but stay out of the totals. For every non-PLN currency, invoice headers are paged per
 * stored currency code and each invoice is converted to PLN bucket by bucket, using the NBP rate
 * from the conversion service or the rate stored on the document. Invoices with no rate are
 * counted and reported but never added. Advance-settling invoices are then assessed, and those to
 * check or impossible to judge are listed up to a cap. A JakoscDanych collector and an optional
 * Odbiorca receive per-invoice events throughout, and the criteria supplier is called again for
 * every query because paging overwrites fields of the object it returns.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.ixrifen.eu.ewkadesktop.helpers.AdvanceBreakdownReader;
import eu.ixrifen.eu.ewkadesktop.helpers.CurrencyRateResolver;
import eu.ixrifen.eu.ewkadesktop.helpers.RozSettlementCheck;
import eu.ixrifen.eu.ewkadesktop.helpers.ZaliczkiKontekstu;
import eu.ixrifen.eu.ewkadesktop.model.dto.PageResult;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaSearchCriteria;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZestawienieRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZestawienieRozRow;
import eu.ixrifen.eu.ewkadesktop.services.impl.integration.MissingExchangeRateException;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.CurrencyConversionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Zestawienie kwot z faktur: sumy per waluta i rodzaj faktury, przeliczenie
 * walut obcych na PLN faktura po fakturze oraz sprawdzenie rozliczeń zaliczek.
 */
final class ZestawienieFaktur {

    /** Rozmiar strony przy pobieraniu nagłówków faktur do przeliczenia na PLN. */
    static final int ROZMIAR_STRONY = 50;

    /** Limit wpisów rozliczeń widocznych w odpowiedzi; ponad nim tylko liczba. */
    static final int MAX_ROZLICZEN = 20;

    /**
     * Group key that is summed as it stands instead of converted; KOLEJNOSC_WALUT also places it
     * first.
     */
    private static final String PLN = "PLN";

    /**
     * Starting value of every sum and the value that null amounts are replaced with.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO;

    /** Kolejność rodzajów faktur w wyniku; nieznane rodzaje idą na koniec. */
    private static final List<String> KOLEJNOSC_RODZAJOW =
            List.of("VAT", "UPR", "ZAL", "ROZ", "KOR", "KOR_ZAL", "KOR_ROZ", "PROFORMA");

    /** Odbiera informacje o poszczególnych fakturach w trakcie liczenia. */
    interface Odbiorca {

        /** Odbiorca, który niczego nie robi. */
        Odbiorca NIC = new Odbiorca() {
        };

        /**
         * Faktura przeliczona na PLN. {@code kursZDokumentu} mówi, czy kurs
         * wzięto z dokumentu zamiast z NBP.
         */
        default void wPln(long id, String waluta, BigDecimal netto, BigDecimal vat, boolean kursZDokumentu) {
        }

        /** Faktura, której nie da się przeliczyć na PLN z braku kursu. */
        default void bezKursu(long id, String waluta) {
        }

        /** Faktura do sprawdzenia (brak kursu albo wątpliwe rozliczenie). */
        default void doSprawdzenia(long id) {
        }
    }

    /**
     * Supplies the aggregate rows, paged invoice headers, settlement rows and full invoices loaded
     * by id.
     */
    private final FakturaService fakturaService;
    /** {@code null}: kurs brany tylko z zapisanego na fakturze. */
    private final CurrencyConversionService kursy;

    /**
     * kursy may be null; kurs() then falls back to rates stored on the invoices alone.
     */
    ZestawienieFaktur(FakturaService fakturaService, CurrencyConversionService kursy) {
        this.fakturaService = fakturaService;
        this.kursy = kursy;
    }

    /**
     * In the shown code these values are only copied into Wynik; the actual query comes from the
     * criteria supplier passed to policz.
     */
    record Filtry(String kierunek, LocalDate dataOd, LocalDate dataDo, String fraza, String numer,
                  String numerKsef, String kontrahentNip, String kontrahent, String status,
                  String waluta) {
    }

    /**
     * kompletne is true only when both settlement counts are zero; each settlement list holds at
     * most MAX_ROZLICZEN entries, while the matching count covers all of them.
     */
    record Wynik(String kontekst, String kierunek, LocalDate dataOd, LocalDate dataDo,
                 String fraza, String numer, String numerKsef, String kontrahentNip,
                 String kontrahent, String status, String waluta,
                 long liczbaDokumentow, long liczbaSzkicow,
                 boolean kompletne,
                 long liczbaRozliczenDoSprawdzenia, List<Rozliczenie> rozliczeniaDoSprawdzenia,
                 long liczbaRozliczenNieustalonych, List<Rozliczenie> rozliczeniaNieustalone,
                 List<Waluta> waluty, KwotyPln razemPln, JakoscDanych jakosc) {
    }

    /** Sumy w walucie faktur. Proformy są tylko w {@code rodzaje}, nie w sumach. */
    record Waluta(String waluta, long liczba, BigDecimal netto, BigDecimal vat, BigDecimal brutto,
                  List<Rodzaj> rodzaje, List<Stawka> stawki, KwotyPln pln) {
    }

    /**
     * One invoice kind within a currency, proformas included, with amounts rounded to grosze.
     */
    record Rodzaj(String rodzaj, long liczba, BigDecimal netto, BigDecimal vat, BigDecimal brutto) {
    }

    /**
     * PLN totals with their rate breakdown, plus how many invoices used a document rate and how
     * many had no rate at all; for the PLN group itself Waluta carries null here.
     */
    record KwotyPln(BigDecimal netto, BigDecimal vat, List<Stawka> stawki,
                    @JsonProperty("liczba_kurs_z_dokumentu") long liczbaKursZDokumentu,
                    long liczbaBezKursu) {
        /**
         * The explicit accessor repeats the JSON name, so serializing through the getter also
         * yields liczba_kurs_z_dokumentu.
         */
        @JsonProperty("liczba_kurs_z_dokumentu")
        public long liczbaKursZDokumentu() {
            return liczbaKursZDokumentu;
        }
    }

    /**
     * A settlement entry: brutto is rounded to grosze, with 0.00 for a missing amount, and powod
     * is the text of the assessment.
     */
    record Rozliczenie(long id, String numer, String waluta, BigDecimal brutto, String powod) {
    }

    /**
     * stawka is either a bucket label from KUBELKI or "bez_stawki" for the unassigned remainder.
     */
    record Stawka(String stawka, BigDecimal netto, BigDecimal vat) {
    }

    /** Sumy jednej waluty, łącznie (bez proform) i per rodzaj faktury. */
    private static final class WalutaSumy {

        /**
         * Group key taken from the row's waluta(), which is kept apart from the stored kodWaluty
         * values collected in kodyZapisane.
         */
        private final String kod;
        /**
         * Unrounded totals of all non-proforma rows in this currency; rounding happens only in
         * wynik().
         */
        private final Sumy bezProform = new Sumy();
        /**
         * Kinds are ordered by their position in KOLEJNOSC_RODZAJOW, then by name; unknown kinds
         * "XYZ" and "ABC" both get position 8 and end up last as ABC, XYZ.
         */
        private final Map<String, Sumy> rodzaje = new TreeMap<>(Comparator
                .comparingInt(ZestawienieFaktur::pozycjaRodzaju)
                .thenComparing(Comparator.naturalOrder()));
        /** Kody walut zapisane na fakturach tej grupy (bez proform). */
        private final Set<String> kodyZapisane = new LinkedHashSet<>();

        WalutaSumy(String kod) {
            this.kod = kod;
        }

        /**
         * A proforma row only reaches the per-kind map. Its code is not recorded either, so a
         * currency with nothing but proformas is never paged for PLN conversion.
         */
        void dodaj(FakturaZestawienieRow wiersz) {
            if (!"PROFORMA".equals(wiersz.rodzaj())) {
                bezProform.dodaj(wiersz);
                if (wiersz.kodWaluty() != null) {
                    kodyZapisane.add(wiersz.kodWaluty());
                }
            }
            // Every row, proformas included, is also added to the sums of its own kind.
            rodzaje.computeIfAbsent(wiersz.rodzaj(), r -> new Sumy()).dodaj(wiersz);
        }

        /**
         * Rounds every amount to grosze at output; pln is passed in because the caller only
         * computes it for non-PLN currencies.
         */
        Waluta wynik(KwotyPln pln) {
            return new Waluta(kod, bezProform.liczba,
                    grosze(bezProform.netto), grosze(bezProform.vat), grosze(bezProform.brutto),
                    rodzaje.entrySet().stream()
                            .map(e -> new Rodzaj(e.getKey(), e.getValue().liczba,
                                    grosze(e.getValue().netto), grosze(e.getValue().vat),
                                    grosze(e.getValue().brutto)))
                            .toList(),
                    bezProform.stawki(),
                    pln);
        }
    }

    /** Sumy kwot, łącznie i per stawka. */
    private static final class Sumy {

        /**
         * Rows add their own count here, while dodajFakture adds one per converted invoice.
         */
        private long liczba;
        private BigDecimal netto = ZERO;
        private BigDecimal vat = ZERO;
        private BigDecimal brutto = ZERO;
        /**
         * Per-bucket amounts, with index i matching KUBELKI.get(i).
         */
        private final BigDecimal[] nettoStawek = zera();
        private final BigDecimal[] vatStawek = zera();

        /**
         * Pre-filled with ZERO so that add() never meets null; the length follows KUBELKI.
         */
        private static BigDecimal[] zera() {
            BigDecimal[] zera = new BigDecimal[KUBELKI.size()];
            Arrays.fill(zera, ZERO);
            return zera;
        }

        /** Dodaje wiersz zestawienia; brakujące kwoty liczą się jako zero. */
        void dodaj(FakturaZestawienieRow wiersz) {
            // An aggregate row may stand for many invoices, so its count is added rather than
            // incremented.
            liczba += wiersz.liczba();
            netto = netto.add(zero(wiersz.sumaNetto()));
            vat = vat.add(zero(wiersz.sumaVat()));
            brutto = brutto.add(zero(wiersz.kwotaOgol()));
            for (int i = 0; i < KUBELKI.size(); i++) {
                nettoStawek[i] = nettoStawek[i].add(zero(KUBELKI.get(i).nettoWiersza().apply(wiersz)));
                vatStawek[i] = vatStawek[i].add(zero(KUBELKI.get(i).vatWiersza().apply(wiersz)));
            }
        }

        /**
         * Merges raw, unrounded values, so rounding happens only once, when the merged totals are
         * printed.
         */
        void dodaj(Sumy inne) {
            liczba += inne.liczba;
            netto = netto.add(inne.netto);
            vat = vat.add(inne.vat);
            brutto = brutto.add(inne.brutto);
            for (int i = 0; i < KUBELKI.size(); i++) {
                nettoStawek[i] = nettoStawek[i].add(inne.nettoStawek[i]);
                vatStawek[i] = vatStawek[i].add(inne.vatStawek[i]);
            }
        }

        /**
         * Dodaje jedną fakturę przeliczoną na PLN.
         *
         * @param nettoPln       netto stawka po stawce
         * @param vatPln         VAT stawka po stawce
         * @param bezStawkiNetto część netto nieprzypisana do żadnej stawki
         * @param bezStawkiVat   część VAT nieprzypisana do żadnej stawki
         */
        void dodajFakture(BigDecimal[] nettoPln, BigDecimal[] vatPln,
                          BigDecimal bezStawkiNetto, BigDecimal bezStawkiVat) {
            // netto and vat are rebuilt from the already rounded parts, so the invoice total
            // always equals its parts: buckets 10.00 and 5.00 plus an unassigned 0.01 give netto
            // 15.01.
            liczba++;
            netto = netto.add(bezStawkiNetto);
            vat = vat.add(bezStawkiVat);
            for (int i = 0; i < KUBELKI.size(); i++) {
                nettoStawek[i] = nettoStawek[i].add(nettoPln[i]);
                vatStawek[i] = vatStawek[i].add(vatPln[i]);
                netto = netto.add(nettoPln[i]);
                vat = vat.add(vatPln[i]);
            }
        }

        /**
         * Rounds each bucket, drops buckets where both amounts are zero, and puts whatever
         * rounding or unassigned amounts remain into "bez_stawki", so the listed rates always add
         * up to the rounded total. Two buckets of 0.005 each round to 0.01 apiece, a sum of 0.02,
         * while the total 0.010 rounds to 0.01, which yields bez_stawki -0.01.
         */
        List<Stawka> stawki() {
            List<Stawka> stawki = new ArrayList<>();
            BigDecimal nettoRazem = ZERO;
            BigDecimal vatRazem = ZERO;
            for (int i = 0; i < KUBELKI.size(); i++) {
                BigDecimal n = grosze(nettoStawek[i]);
                BigDecimal v = grosze(vatStawek[i]);
                nettoRazem = nettoRazem.add(n);
                vatRazem = vatRazem.add(v);
                // stawki o zerowych kwotach pomijamy
                if (n.signum() != 0 || v.signum() != 0) {
                    stawki.add(new Stawka(KUBELKI.get(i).stawka(), n, v));
                }
            }
            // kwota bez stawki to zaokrąglona całość minus zaokrąglone stawki
            BigDecimal bezStawkiNetto = grosze(netto).subtract(nettoRazem);
            BigDecimal bezStawkiVat = grosze(vat).subtract(vatRazem);
            if (bezStawkiNetto.signum() != 0 || bezStawkiVat.signum() != 0) {
                stawki.add(new Stawka("bez_stawki", bezStawkiNetto, bezStawkiVat));
            }
            return stawki;
        }

        /**
         * The counters live in a separate Liczniki, because merged raw sums do not carry them.
         */
        KwotyPln kwotyPln(Liczniki liczniki) {
            return new KwotyPln(grosze(netto), grosze(vat), stawki(),
                    liczniki.kursZDokumentu, liczniki.bezKursu);
        }
    }

    /**
     * Per-currency counts of invoices converted at a document rate and of invoices without a rate;
     * they are summed into the grand total alongside the amounts.
     */
    private static final class Liczniki {

        private long kursZDokumentu;
        private long bezKursu;

        void dodaj(Liczniki inne) {
            kursZDokumentu += inne.kursZDokumentu;
            bezKursu += inne.bezKursu;
        }
    }

    // ===== obsługa zapytania =====

    Wynik policz(String kontekstNip, Filtry filtry, Supplier<FakturaSearchCriteria> kryteria) {
        // Same computation with a receiver that ignores every event.
        return policz(kontekstNip, filtry, kryteria, Odbiorca.NIC);
    }

    Wynik policz(String kontekstNip, Filtry filtry, Supplier<FakturaSearchCriteria> kryteria,
                 Odbiorca odbiorca) {
        // The currency comparator keeps PLN first and the others alphabetical in the output.
        Map<String, WalutaSumy> waluty = new TreeMap<>(KOLEJNOSC_WALUT);
        long dokumenty = 0;
        long szkice = 0;
        JakoscDanych.Zbieracz jakosc = new JakoscDanych.Zbieracz();
        // The first of several supplier calls; each query gets its own criteria object.
        for (FakturaZestawienieRow wiersz : fakturaService.zestawienie(kryteria.get())) {
            dokumenty += wiersz.liczba();
            szkice += wiersz.szkice();
            // The quality collector sees every row's counts and whether it is a proforma row.
            jakosc.wiersz(wiersz.liczba(), wiersz.szkice(), "PROFORMA".equals(wiersz.rodzaj()));
            // Rows are grouped by their waluta() key and passed on to that group's sums.
            waluty.computeIfAbsent(wiersz.waluta(), WalutaSumy::new).dodaj(wiersz);
        }

        // PLN wchodzi wprost; pozostałe waluty przeliczane na PLN faktura po fakturze
        Sumy razemPln = new Sumy();
        Liczniki razemLiczniki = new Liczniki();
        List<Waluta> wynikWalut = new ArrayList<>();
        for (WalutaSumy waluta : waluty.values()) {
            KwotyPln pln = null;
            // PLN totals enter the grand total directly and unrounded, with no per-invoice paging.
            if (PLN.equals(waluta.kod)) {
                razemPln.dodaj(waluta.bezProform);
            } else {
                Sumy wPln = new Sumy();
                Liczniki liczniki = new Liczniki();
                // po kodach zapisanych na fakturach tej grupy
                for (String kod : waluta.kodyZapisane) {
                    // Each stored currency code of the group is paged separately, while the group
                    // key is what receivers are told.
                    przeliczNaPln(kryteria, kod, waluta.kod, wPln, liczniki, jakosc, odbiorca);
                }
                razemPln.dodaj(wPln);
                razemLiczniki.dodaj(liczniki);
                // Rounded PLN totals for this currency alone; the raw wPln has already been merged
                // into the grand total above.
                pln = wPln.kwotyPln(liczniki);
            }
            wynikWalut.add(waluta.wynik(pln));
        }

        // Runs after all conversions on a fresh criteria object, so the collector receives row
        // events, then rate events, then settlement events.
        Rozliczenia rozliczenia = sprawdzRozliczenia(kontekstNip, kryteria.get(), jakosc, odbiorca);

        // The grand PLN totals are rounded here only once, from raw sums, with the counters of all
        // currencies combined.
        return new Wynik(kontekstNip,
                filtry.kierunek(), filtry.dataOd(), filtry.dataDo(), filtry.fraza(),
                filtry.numer(), filtry.numerKsef(), filtry.kontrahentNip(), filtry.kontrahent(),
                filtry.status(), filtry.waluta(),
                dokumenty, szkice,
                rozliczenia.doSprawdzenia.liczba == 0 && rozliczenia.nieustalone.liczba == 0,
                rozliczenia.doSprawdzenia.liczba, rozliczenia.doSprawdzenia.wpisy,
                rozliczenia.nieustalone.liczba, rozliczenia.nieustalone.wpisy,
                wynikWalut, razemPln.kwotyPln(razemLiczniki), jakosc.zbuduj());
    }

    /**
     * Przechodzi strona po stronie ({@link #ROZMIAR_STRONY}) przez nagłówki faktur
     * o danym kodzie waluty i dodaje je w PLN, z pominięciem proform.
     */
    private void przeliczNaPln(Supplier<FakturaSearchCriteria> kryteria, String kod, String waluta, Sumy wPln,
                               Liczniki liczniki, JakoscDanych.Zbieracz jakosc, Odbiorca odbiorca) {
        // Paging starts at 1, and the page total is learned from the first response. With 120
        // matching headers and a size of 50, a service reporting 3 pages is asked for pages 1, 2
        // and 3.
        int strona = 1;
        int stron;
        do {
            // A fresh criteria object per page, whose currency, paging and sort are overwritten so
            // that every page is requested with the same order.
            FakturaSearchCriteria criteria = kryteria.get();
            criteria.setWaluta(kod);
            criteria.setPageNumber(strona);
            criteria.setPageSize(ROZMIAR_STRONY);
            criteria.setSortBy("data_wystawienia");
            criteria.setSortDirection("DESC");
            criteria.setKolejnoscStabilna(true);
            PageResult<FakturaDb> page = fakturaService.findNaglowkiByCriteria(criteria);
            // An empty page ends paging even if an earlier response promised more pages.
            if (page.getItems().isEmpty()) {
                break;
            }
            for (FakturaDb faktura : page.getItems()) {
                // Kinds are normalised first, so a header with no kind counts as VAT and is
                // converted.
                if ("PROFORMA".equals(rodzaj(faktura.getRodzajFaktury()))) {
                    continue;
                }
                dodajWPln(faktura, waluta, wPln, liczniki, jakosc, odbiorca);
            }
            // Re-read on every page, so the loop follows the latest reported total.
            stron = page.getTotalPages();
            strona++;
        } while (strona <= stron);
    }

    private void dodajWPln(FakturaDb faktura, String waluta, Sumy wPln, Liczniki liczniki,
                           JakoscDanych.Zbieracz jakosc, Odbiorca odbiorca) {
        // Each invoice lands in exactly one place: converted into wPln, or counted as having no
        // rate.
        Kurs kurs = kurs(faktura);
        // With no rate, nothing is added to the sums; the invoice is only counted and reported.
        if (kurs == null) {
            liczniki.bezKursu++;
            bezKursu(faktura, waluta, jakosc, odbiorca);
            return;
        }
        // faktura trafia do sum dopiero w całości, po przeliczeniu wszystkich kubełków
        BigDecimal[] nettoPln = new BigDecimal[KUBELKI.size()];
        BigDecimal[] vatPln = new BigDecimal[KUBELKI.size()];
        BigDecimal nettoStawek = ZERO;
        BigDecimal vatStawek = ZERO;
        try {
            for (int i = 0; i < KUBELKI.size(); i++) {
                Kubelek kubelek = KUBELKI.get(i);
                // Missing bucket amounts count as zero in the invoice currency.
                BigDecimal n = zero(kubelek.nettoFaktury().apply(faktura));
                BigDecimal v = zero(kubelek.vatFaktury().apply(faktura));
                // każdy kubełek zaokrąglany do groszy osobno
                nettoPln[i] = grosze(kurs.naPln().apply(n));
                vatPln[i] = grosze(kurs.naPln().apply(v));
                // The unconverted bucket sums are kept to work out the remainder below.
                nettoStawek = nettoStawek.add(n);
                vatStawek = vatStawek.add(v);
            }
            // reszta bez stawki: suma faktury minus kubełki w walucie, potem na PLN
            BigDecimal bezStawkiNetto = grosze(kurs.naPln().apply(
                    zero(faktura.getSumaNetto()).subtract(nettoStawek)));
            BigDecimal bezStawkiVat = grosze(kurs.naPln().apply(
                    zero(faktura.getSumaVat()).subtract(vatStawek)));
            // The invoice is added only after every conversion has succeeded.
            wPln.dodajFakture(nettoPln, vatPln, bezStawkiNetto, bezStawkiVat);
            // The amount reported to the receiver is built from the same rounded parts that went
            // into the sums.
            BigDecimal nettoFaktury = bezStawkiNetto;
            BigDecimal vatFaktury = bezStawkiVat;
            for (int i = 0; i < KUBELKI.size(); i++) {
                nettoFaktury = nettoFaktury.add(nettoPln[i]);
                vatFaktury = vatFaktury.add(vatPln[i]);
            }
            odbiorca.wPln(faktura.getId(), waluta, nettoFaktury, vatFaktury, kurs.zDokumentu());
        } catch (MissingExchangeRateException brakKursu) {
            // brak kursu w trakcie przeliczania: faktura nie wchodzi do sum PLN
            liczniki.bezKursu++;
            bezKursu(faktura, waluta, jakosc, odbiorca);
            return;
        }
        // Only a fully converted invoice counts toward document-rate use; failures have already
        // been counted as having no rate.
        if (kurs.zDokumentu()) {
            liczniki.kursZDokumentu++;
            jakosc.kursZDokumentu();
        }
    }

    /**
     * Kurs faktury. Bez usługi kursów: kurs zapisany na dokumencie. Z usługą: kurs
     * NBP, a gdy go nie ma, kurs z dokumentu. {@code null}, gdy kursu nie ma wcale.
     */
    private Kurs kurs(FakturaDb faktura) {
        // Without the service, the stored rate multiplies each amount unrounded and is always
        // flagged as a document rate; with no stored rate the result is null.
        if (kursy == null) {
            return CurrencyRateResolver.resolveStored(faktura)
                    .map(k -> new Kurs(kwota -> kwota.multiply(k), true))
                    .orElse(null);
        }
        // An empty NBP result means the conversion will rely on the document's rate.
        boolean zDokumentu = kursy.kursNbp(faktura).isEmpty();
        // The probe runs only in the document-rate case; returning null makes dodajWPln count the
        // invoice as having no rate.
        if (zDokumentu) {
            try {
                // rzuca, gdy dla faktury nie ma żadnego kursu
                kursy.rateFor(faktura);
            } catch (MissingExchangeRateException brakKursu) {
                return null;
            }
        }
        // Each amount is converted by the service on demand; a MissingExchangeRateException thrown
        // later is caught in dodajWPln.
        return new Kurs(kwota -> kursy.toPln(kwota, faktura), zDokumentu);
    }

    /**
     * Ocenia faktury rozliczające zaliczki; do wyniku trafiają te do sprawdzenia
     * i te, których nie da się ocenić.
     */
    private Rozliczenia sprawdzRozliczenia(String kontekstNip, FakturaSearchCriteria kryteria,
                                           JakoscDanych.Zbieracz jakosc, Odbiorca odbiorca) {
        // Only DO_SPRAWDZENIA and NIEUSTALONA assessments are kept, each in its own capped list.
        Rozliczenia rozliczenia = new Rozliczenia();
        // Built once for the context NIP and reused for every settling invoice.
        AdvanceBreakdownReader.ZaliczkaLookup lookup =
                ZaliczkiKontekstu.lookup(fakturaService, kontekstNip);
        for (FakturaZestawienieRozRow roz : fakturaService.rozliczeniaZestawienia(kryteria)) {
            RozSettlementCheck.Ocena ocena;
            // Such rows are marked NIEUSTALONA straight away, without loading the full invoice.
            if (!roz.zNaglowkiemProgramu()) {
                ocena = new RozSettlementCheck.Ocena(RozSettlementCheck.Stan.NIEUSTALONA,
                        "nagłówek z innego programu: kwoty przepisano z dokumentu wystawcy, więc program nie może sprawdzić, czy zaliczki są odjęte");
            } else {
                // Only rows with the program's own header are loaded in full; a null result is
                // also marked NIEUSTALONA.
                FakturaDb pelna = fakturaService.findById(roz.id());
                ocena = pelna == null
                        ? new RozSettlementCheck.Ocena(RozSettlementCheck.Stan.NIEUSTALONA,
                        "nie udało się odczytać faktury")
                        : RozSettlementCheck.ocen(pelna, lookup);
            }
            // The gross amount is rounded, with 0.00 when it is missing; the reason comes from the
            // assessment.
            Rozliczenie wpis = new Rozliczenie(roz.id(), roz.numerFaktury(), roz.waluta(), grosze(zero(roz.kwotaOgol())), ocena.powod());
            // Both kept states notify the receiver through doSprawdzenia and differ only in the
            // list and collector method used.
            switch (ocena.stan()) {
                case DO_SPRAWDZENIA -> {
                    rozliczenia.doSprawdzenia.dodaj(wpis);
                    odbiorca.doSprawdzenia(wpis.id());
                    jakosc.rozliczenieDoSprawdzenia(wpis.id(), wpis.numer(), wpis.waluta(), wpis.brutto(), wpis.powod());
                }
                case NIEUSTALONA -> {
                    rozliczenia.nieustalone.dodaj(wpis);
                    odbiorca.doSprawdzenia(wpis.id());
                    jakosc.rozliczenieNieustalone(wpis.id(), wpis.numer(), wpis.waluta(), wpis.brutto(), wpis.powod());
                }
                default -> {
                    // pozostałe oceny nie trafiają do wyniku
                }
            }
        }
        return rozliczenia;
    }

    /**
     * Holds separate capped lists for settlements to check and those that cannot be judged.
     */
    private static final class Rozliczenia {
        private final Wpisy doSprawdzenia = new Wpisy();
        private final Wpisy nieustalone = new Wpisy();
    }

    /** Liczy wszystkie wpisy, a zachowuje najwyżej {@link #MAX_ROZLICZEN}. */
    private static final class Wpisy {

        private final List<Rozliczenie> wpisy = new ArrayList<>();
        private long liczba;

        /**
         * The count always grows, while only the first MAX_ROZLICZEN are kept in query order: 25
         * entries give liczba 25 and a list of 20.
         */
        void dodaj(Rozliczenie wpis) {
            liczba++;
            if (wpisy.size() < MAX_ROZLICZEN) {
                wpisy.add(wpis);
            }
        }
    }

    /**
     * The receiver gets the group key, while the collector gets the invoice's stored currency code
     * and its gross amount rounded, with 0.00 when missing.
     */
    private static void bezKursu(FakturaDb faktura, String waluta, JakoscDanych.Zbieracz jakosc,
                                 Odbiorca odbiorca) {
        odbiorca.bezKursu(faktura.getId(), waluta);
        odbiorca.doSprawdzenia(faktura.getId());
        jakosc.bezKursu(faktura.getId(), faktura.getNumerFaktury(), faktura.getKodWaluty(),
                grosze(zero(faktura.getKwotaOgol())));
    }

    /** Zaokrągla do groszy; {@code null} liczy się jako zero. */
    static BigDecimal grosze(BigDecimal kwota) {
        // HALF_UP to two places: 2.345 becomes 2.35, 2.344 becomes 2.34, and -0.005 becomes -0.01.
        return zero(kwota).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Lets every arithmetic step treat a missing amount as zero.
     */
    private static BigDecimal zero(BigDecimal kwota) {
        return kwota == null ? ZERO : kwota;
    }

    /** Faktury bez rodzaju traktujemy jak VAT. */
    private static String rodzaj(String rodzaj) {
        // Used only for paged headers: " ZAL " becomes "ZAL". Aggregate rows are compared by their
        // raw kind instead.
        return rodzaj == null || rodzaj.isBlank() ? "VAT" : rodzaj.trim();
    }

    /**
     * Unknown kinds get the list size, 8, which sorts them after every listed kind.
     */
    private static int pozycjaRodzaju(String rodzaj) {
        int pozycja = KOLEJNOSC_RODZAJOW.indexOf(rodzaj);
        return pozycja < 0 ? KOLEJNOSC_RODZAJOW.size() : pozycja;
    }

    /** PLN na początku, pozostałe waluty alfabetycznie. */
    private static final Comparator<String> KOLEJNOSC_WALUT = Comparator
            .<String, Boolean>comparing(kod -> !PLN.equals(kod))
            .thenComparing(Comparator.naturalOrder());

    /** Kubełki stawek: kwoty brane z wiersza zestawienia i z faktury. */
    private static final List<Kubelek> KUBELKI = List.of(
            new Kubelek("23", FakturaZestawienieRow::netto23, FakturaZestawienieRow::vat23,
                    FakturaDb::getNetto23, FakturaDb::getVat23),
            new Kubelek("8", FakturaZestawienieRow::netto8, FakturaZestawienieRow::vat8,
                    FakturaDb::getNetto8, FakturaDb::getVat8),
            new Kubelek("5", FakturaZestawienieRow::netto5, FakturaZestawienieRow::vat5,
                    FakturaDb::getNetto5, FakturaDb::getVat5),
            new Kubelek("4", FakturaZestawienieRow::nettoTaxi, FakturaZestawienieRow::vatTaxi,
                    FakturaDb::getNettoTaxi, FakturaDb::getVatTaxi),
            new Kubelek("oss", FakturaZestawienieRow::nettoMarza, FakturaZestawienieRow::vatMarza,
                    FakturaDb::getNettoMarza, FakturaDb::getVatMarza),
            bezVat("0_kraj", FakturaZestawienieRow::netto0Kraj, FakturaDb::getNetto0Kraj),
            bezVat("0_wdt", FakturaZestawienieRow::nettoWdt, FakturaDb::getNettoWdt),
            bezVat("0_eksport", FakturaZestawienieRow::nettoEksport, FakturaDb::getNettoEksport),
            bezVat("zw", FakturaZestawienieRow::nettoZw, FakturaDb::getNettoZw),
            // np_i to całe np bez części np_ii
            bezVat("np_i", w -> zero(w.nettoNp()).subtract(zero(w.nettoNp2())),
                    f -> zero(f.getNettoNp()).subtract(zero(f.getNettoNp2()))),
            bezVat("np_ii", FakturaZestawienieRow::nettoNp2, FakturaDb::getNettoNp2),
            bezVat("oo", FakturaZestawienieRow::nettoOo, FakturaDb::getNettoOo),
            bezVat("marza", FakturaZestawienieRow::sumaBruttoMarza, FakturaDb::getSumaBruttoMarza)
    );

    /**
     * Builds a bucket whose VAT readers always return ZERO, so it adds only netto. np_i is one of
     * these, derived as nettoNp minus nettoNp2: 100 and 30 give 70, so np_i and np_ii together
     * still total 100.
     */
    private static Kubelek bezVat(String stawka, java.util.function.Function<FakturaZestawienieRow, BigDecimal> nettoWiersza,
                                  java.util.function.Function<FakturaDb, BigDecimal> nettoFaktury) {
        return new Kubelek(stawka, nettoWiersza, w -> ZERO, nettoFaktury, f -> ZERO);
    }

    /** Stawka wraz ze sposobem odczytu netto i VAT z wiersza zestawienia i z faktury. */
    private record Kubelek(String stawka,
                           java.util.function.Function<FakturaZestawienieRow, BigDecimal> nettoWiersza,
                           java.util.function.Function<FakturaZestawienieRow, BigDecimal> vatWiersza,
                           java.util.function.Function<FakturaDb, BigDecimal> nettoFaktury,
                           java.util.function.Function<FakturaDb, BigDecimal> vatFaktury) {
    }

    /** Przelicznik kwoty na PLN i znacznik, czy kurs pochodzi z dokumentu. */
    private record Kurs(Function<BigDecimal, BigDecimal> naPln, boolean zDokumentu) {
    }
}
