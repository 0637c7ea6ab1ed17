package eu.ixrifen.eu.ewkadesktop.services.impl.integration;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.helpers.CurrencyRateResolver;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.KursNbpPorownanie;
import eu.ixrifen.eu.ewkadesktop.model.dto.KursNbp;
import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.KursWalutyDto;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.KursNbpMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.KursNbpDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.KursyWalutService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.CurrencyConversionService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import lombok.extern.slf4j.Slf4j;

/**
 * <p>Przelicza kwoty faktur walutowych na PLN kursem NBP. Kurs pochodzi z bazy,
 * a gdy go tam nie ma, z serwera kursów (z cofaniem się o kolejne dni do ostatniego
 * notowania). Bez kursu NBP używany jest kurs z dokumentu przeliczony na jednostkę
 * waluty.</p>
 *
 * <p>Gdy żadnego kursu nie da się ustalić, {@link #rateFor(FakturaDb)} rzuca
 * {@link MissingExchangeRateException} z opisem przyczyny.</p>
 */
@Slf4j
@Singleton
public class CurrencyConversionServiceImpl implements CurrencyConversionService {

    /** Ile dni wstecz szukać ostatniego notowania. */
    private static final int MAX_LOOKBACK_DAYS = 7;

    /**
     * This is the longest wait for one server reply. Exceeding it counts as an error and starts
     * the pause.
     */
    private static final long FETCH_TIMEOUT_SECONDS = 20;

    /** Przerwa w odpytywaniu serwera kursów po błędzie. */
    private static final long PRZERWA_PO_BLEDZIE_S = 60;

    private final KursyWalutService kursyWalutService;
    private final KursNbpMapper kursNbpMapper;
    private final FakturaMapper fakturaMapper;

    /**
     * The clock is a parameter so the error pause can be driven by a supplied time source.
     */
    private final LongSupplier zegarNanos;

    /** Kurs zapisany przy fakturze wraz z jej wersją. */
    private record ZapisanyKurs(BigDecimal kurs, long wersja) { }

    /**
     * Wynik zapytania do serwera kursów: notowanie (albo jego brak), awaria sieci
     * lub kurs podany z najwyżej 6 miejscami po przecinku, którego nie używa się
     * jako kursu NBP.
     */
    private record NbpResult(Optional<KursNbp> rate, boolean failed, BigDecimal niepelny) {
        static NbpResult of(KursNbp rate) {
            return new NbpResult(Optional.of(rate), false, null);
        }

        static NbpResult noQuotation() {
            return new NbpResult(Optional.empty(), false, null);
        }

        static NbpResult failure() {
            return new NbpResult(Optional.empty(), true, null);
        }

        static NbpResult niepelny(BigDecimal kurs) {
            return new NbpResult(Optional.empty(), false, kurs);
        }
    }

    /** Zapamiętane wyniki serwera kursów, klucz waluta|dzień. */
    private final Map<String, NbpResult> cache = new ConcurrentHashMap<>();

    /** Kursy już zapisane przy fakturach, z wersją faktury, by nie zapisywać ich ponownie. */
    private final Map<Long, ZapisanyKurs> kursyFaktur = new ConcurrentHashMap<>();

    /** Czas ostatniego błędu pobierania; przez przerwę po nim serwer nie jest odpytywany. */
    private volatile Long ostatniBladNanos;

    /** Silnik wstrzykiwany przez Guice. */
    @Inject
    public CurrencyConversionServiceImpl(KursyWalutService kursyWalutService,
                                         KursNbpMapper kursNbpMapper,
                                         FakturaMapper fakturaMapper) {
        this(kursyWalutService, kursNbpMapper, fakturaMapper, System::nanoTime);
    }

    /**
     * Silnik bez bazy: kursy nie są odczytywane ani zapisywane w bazie, a korekty
     * nie szukają faktury korygowanej.
     */
    public CurrencyConversionServiceImpl(KursyWalutService kursyWalutService) {
        // Both mappers stay null. Every database read and write checks for null and is then
        // skipped.
        this(kursyWalutService, null, null, System::nanoTime);
    }

    /** Najpełniejsza wersja - z zegarem do odliczania przerwy po błędzie. */
    CurrencyConversionServiceImpl(KursyWalutService kursyWalutService,
                                  KursNbpMapper kursNbpMapper,
                                  FakturaMapper fakturaMapper,
                                  LongSupplier zegarNanos) {
        this.kursyWalutService = kursyWalutService;
        this.kursNbpMapper = kursNbpMapper;
        this.fakturaMapper = fakturaMapper;
        this.zegarNanos = zegarNanos;
    }

    /** Kurs NBP, a gdy go brak - kurs z dokumentu za jednostkę waluty; bez kursu rzuca wyjątek. */
    @Override
    public BigDecimal rateFor(FakturaDb faktura) {
        if(!CurrencyRateResolver.isForeign(faktura)) {
            return BigDecimal.ONE;
        }
        Optional<KursNbp> nbp = kursNbp(faktura);
        if(nbp.isPresent()) {
            return nbp.get().kurs();
        }
        String currency = CurrencyRateResolver.normalizeCurrencyCode(faktura.getKodWaluty());
        LocalDate rateDate = dzienKursu(faktura);
        Optional<BigDecimal> zDokumentu = CurrencyRateResolver.resolveStored(faktura);
        if(zDokumentu.isPresent()) {
            BigDecimal kurs = kursZaJednostke(faktura, zDokumentu.get(), currency, rateDate);
            // Null means no reference rate was found to tell whether the document rate is per one
            // unit or per the NBP multiplier, so guessing is refused.
            if(kurs == null) {
                // Bez wzorca nie wiadomo, czy kurs z dokumentu dotyczy jednej jednostki,
                // czy tylu, ile wynosi przelicznik NBP.
                int przelicznik = KursNbpPorownanie.przelicznikNbp(currency);
                throw new MissingExchangeRateException(faktura.getNumerFaktury(), currency, rateDate,
                        "Nie udało się pobrać kursu NBP, a kurs z dokumentu ("
                                + zDokumentu.get().toPlainString()
                                + ") może dotyczyć 1 albo " + przelicznik + " " + currency
                                + ". W bazie nie ma notowania tej waluty, a faktura nie ma VAT w PLN, więc nie da się tego rozstrzygnąć. Powtórz eksport, gdy program będzie miał połączenie z internetem.");
            }
            // Kurs mógł zostać ścięty do 6 miejsc - wtedy bierze się pełniejszy kurs z pary VAT.
            if(mogloZostacObciete(currency, kurs)) {
                kurs = pelnyKursZParyVat(faktura, currency, kurs);
            }
            log.warn("Faktura {} ({}): brak kursu NBP na {} — przeliczam kursem z dokumentu {}.",
                    faktura.getNumerFaktury(), currency, rateDate, kurs);
            return kurs;
        }
        // The only value read here is one cached by an earlier server reply, so it explains the
        // failure without any new request.
        BigDecimal niepelny = kursNiepelny(currency, rateDate);
        throw new MissingExchangeRateException(faktura.getNumerFaktury(), currency, rateDate,
                rateDate == null
                        ? "Faktura nie ma żadnej daty, więc nie ma na jaki dzień pobrać kursu NBP."
                        : niepelny != null
                                ? "Serwer kursów podał kurs NBP " + niepelny.toPlainString()
                                + " z 6 miejscami po przecinku, a notowanie " + currency
                                + " za jednostkę ma ich 8, więc kwoty w PLN byłyby niedokładne. Faktura nie ma kursu ani VAT w PLN, którymi można go zastąpić."
                                : "Kursu nie udało się pobrać z NBP ani nie ma go w dokumencie.");
    }

    @Override
    public BigDecimal toPln(BigDecimal amount, FakturaDb faktura) {
        // A null or zero amount is returned unchanged with no rate lookup, so it never throws for
        // a missing rate.
        if(amount == null || amount.signum() == 0 || !CurrencyRateResolver.isForeign(faktura)) {
            return amount;
        }
        return amount.multiply(rateFor(faktura));
    }

    /** Kurs NBP na dzień kursu faktury; znaleziony kurs zapisuje się przy fakturze. */
    @Override
    public Optional<KursNbp> kursNbp(FakturaDb faktura) {
        if(!CurrencyRateResolver.isForeign(faktura)) {
            return Optional.empty();
        }
        String currency = CurrencyRateResolver.normalizeCurrencyCode(faktura.getKodWaluty());
        LocalDate rateDate = dzienKursu(faktura);
        if(rateDate == null) {
            log.warn("Faktura {} ({}): brak dat — nie ma na jaki dzień pobrać kursu NBP.", faktura.getNumerFaktury(), currency);
            return Optional.empty();
        }
        Optional<KursNbp> kurs = kurs(currency, rateDate);
        kurs.ifPresent(k -> zapiszPrzyFakturze(faktura, k.kurs()));
        return kurs;
    }

    @Override
    public LocalDate dzienKursuNbp(FakturaDb faktura) {
        // A null invoice gives a null day instead of an exception.
        return faktura == null ? null : dzienKursu(faktura);
    }

    @Override
    public Optional<KursNbp> kursNbpNaDzien(String waluta, LocalDate dzien) {
        String currency = CurrencyRateResolver.normalizeCurrencyCode(waluta);
        // An empty code, PLN or no day means there is nothing to quote, so there is no lookup.
        if(dzien == null || currency.isEmpty() || "PLN".equals(currency)) {
            return Optional.empty();
        }
        return kurs(currency, dzien);
    }

    @Override
    public int uzupelnijKursyNbp(String kontekstNip) {
        // Without a database or NIP context, nothing is filled in and the result is 0.
        if(fakturaMapper == null || kontekstNip == null || kontekstNip.isBlank()) {
            return 0;
        }
        List<Long> ids;
        try {
            // A read failure is logged and reported as 0 filled in, not thrown.
            ids = fakturaMapper.findIdsBezKursuNbp(kontekstNip);
        } catch(RuntimeException e) {
            log.warn("Nie udało się odczytać faktur bez kursu NBP: {}", e.getMessage());
            return 0;
        }
        int uzupelnione = 0;
        for(Long id : ids) {
            // This forgets the remembered write, so an invoice the database still lists as lacking
            // a rate gets a fresh save attempt instead of being skipped as already saved.
            kursyFaktur.remove(id);
            FakturaDb faktura = fakturaMapper.findById(id);
            // The id was removed from the saved-rate map just before, so it is present again only
            // if this loop actually wrote the rate to the database. A rate served from cache
            // without a write, or a write rejected by a changed version, is not counted.
            if(faktura != null && kursNbp(faktura).isPresent() && kursyFaktur.containsKey(id)) {
                uzupelnione++;
            }
        }
        if(uzupelnione > 0) {
            log.info("Uzupełniono kurs NBP {} z {} faktur walutowych.", uzupelnione, ids.size());
        }
        return uzupelnione;
    }

    /**
     * Zapisuje kurs NBP przy fakturze, o ile jej wersja nie zmieniła się od odczytu.
     */
    private void zapiszPrzyFakturze(FakturaDb faktura, BigDecimal kurs) {
        long id = faktura.getId();
        if(fakturaMapper == null || id <= 0) {
            return; // faktura bez bazy - nic tu po zapisie
        }
        long wersja = faktura.getKursNbpWersja();
        ZapisanyKurs zapisany = kursyFaktur.get(id);
        // The write is skipped only when both the invoice version and the rate match the last
        // successful write. A changed version or a different rate writes again.
        if(zapisany != null && zapisany.wersja() == wersja && zapisany.kurs().compareTo(kurs) == 0) {
            return; // ten kurs jest już zapisany przy tej wersji faktury
        }
        try {
            // The update is conditioned on the version read with the invoice. Zero updated rows
            // means the invoice changed meanwhile, and the cache entry is then left untouched.
            if(fakturaMapper.ustawKursNbp(id, kurs, wersja) > 0) {
                kursyFaktur.put(id, new ZapisanyKurs(kurs, wersja));
            } else {
                log.debug("Faktura {} zmieniła się po odczycie (licznik {}) — kursu NBP nie zapisuję.", id, wersja);
            }
        } catch(RuntimeException e) {
            log.warn("Nie udało się zapisać kursu NBP faktury {}: {}", id, e.getMessage());
        }
    }

    private LocalDate dzienKursu(FakturaDb faktura) {
        // A correction takes the rate day of the invoice it corrects, provided that invoice is
        // found, is not itself a correction and has a date. Otherwise the correction's own dates
        // are used.
        if(InvoiceTypeHelper.isCorrection(faktura.getRodzajFaktury())) {
            FakturaDb korygowana = korygowana(faktura);
            if(korygowana != null && !InvoiceTypeHelper.isCorrection(korygowana.getRodzajFaktury())) {
                LocalDate dzien = CurrencyRateResolver.rateDate(korygowana);
                if(dzien != null) {
                    return dzien;
                }
            }
        }
        return CurrencyRateResolver.rateDate(faktura);
    }

    /** Faktura korygowana: po numerze KSeF, a gdy go brak - po numerze i NIP sprzedawcy. */
    private FakturaDb korygowana(FakturaDb korekta) {
        String nip = korekta.getKontekstNip();
        if(fakturaMapper == null || nip == null || nip.isBlank()) {
            return null;
        }
        try {
            String ksef = korekta.getNumerKsefFakturyKorygowanej();
            if(ksef != null && !ksef.isBlank()) {
                // The KSeF number takes priority. The number plus seller NIP lookup runs only when
                // the KSeF search finds nothing.
                FakturaDb poKsef = fakturaMapper.findByNumerKsef(ksef.trim(), nip);
                if(poKsef != null) return poKsef;
            }
            String numer = korekta.getNumerFakturyKorygowanej();
            String sprzedawca = korekta.getSprzedawcaNip();
            if(numer == null || numer.isBlank() || sprzedawca == null || sprzedawca.isBlank()) {
                return null;
            }
            return fakturaMapper.findByNumerFakturyAndSprzedawca(numer.trim(), sprzedawca, nip);
        } catch(RuntimeException e) {
            log.warn("Korekta {}: nie udało się odczytać faktury korygowanej — kurs z dat korekty: {}",
                    korekta.getNumerFaktury(), e.getMessage());
            return null;
        }
    }

    /**
     * Kurs z dokumentu przeliczony na jednostkę waluty. Przelicznik ustala się
     * porównaniem ze wzorcem: najbliższym kursem z bazy, kursem ściętym z serwera
     * albo kursem z pary VAT. Bez wzorca zwraca null.
     */
    private BigDecimal kursZaJednostke(FakturaDb faktura, BigDecimal zDokumentu, String currency,
                                       LocalDate dzien) {
        // A currency quoted per single unit needs no conversion, so the document rate is returned
        // as it stands.
        if(KursNbpPorownanie.przelicznikNbp(currency) == 1) {
            return zDokumentu;
        }
        BigDecimal wzorzec = null;
        if(kursNbpMapper != null && dzien != null) {
            try {
                KursNbpDb najblizszy = kursNbpMapper.findNearest(currency, dzien);
                if(najblizszy != null) {
                    wzorzec = najblizszy.getKurs();
                }
            } catch(RuntimeException e) {
                log.warn("Nie udało się odczytać kursów NBP z bazy: {}", e.getMessage());
            }
        }
        // A non-positive rate from the database is no usable reference, so it falls through to the
        // truncated server rate and then to the VAT pair.
        if(wzorzec == null || wzorzec.signum() <= 0) {
            wzorzec = kursNiepelny(currency, dzien);
        }
        if(wzorzec == null || wzorzec.signum() <= 0) {
            wzorzec = CurrencyRateResolver.resolveDerivedRate(faktura).orElse(null);
        }
        if(wzorzec == null) {
            return null;
        }
        int przelicznik = KursNbpPorownanie.przelicznik(currency, zDokumentu, wzorzec);
        // This divides without a MathContext, so a non-terminating quotient would throw
        // ArithmeticException. For example, 412.3456 with a multiplier of 100 gives 4.123456 per
        // unit.
        return zDokumentu.divide(BigDecimal.valueOf(przelicznik));
    }

    /**
     * Kurs z pary VAT zamiast kursu ściętego do 6 miejsc, gdy różnią się o mniej
     * niż jeden krok szóstego miejsca.
     */
    private static BigDecimal pelnyKursZParyVat(FakturaDb faktura, String currency, BigDecimal kurs) {
        if(!mogloZostacObciete(currency, kurs)) {
            return kurs;
        }
        BigDecimal zPary = CurrencyRateResolver.resolveDerivedRate(faktura).orElse(null);
        // The VAT-pair rate replaces the truncated one only when it lies within one step of the
        // sixth decimal. For example, 4.123456 and 4.12345678 differ by 0.00000078, so the pair
        // value is used. A difference of 0.0001 keeps the document rate.
        if(zPary != null && zPary.subtract(kurs).abs().compareTo(KROK_6_MIEJSC) < 0) {
            return zPary;
        }
        return kurs;
    }

    /** Jedna jednostka szóstego miejsca po przecinku. */
    private static final BigDecimal KROK_6_MIEJSC = new BigDecimal("0.000001");

    /** Czy kurs waluty notowanej za ponad 100 jednostek ma najwyżej 6 miejsc po przecinku. */
    private static boolean mogloZostacObciete(String currency, BigDecimal kurs) {
        // stripTrailingZeros makes padded zeros not count as digits. For example, 0.04120000 has
        // scale 4 and is treated as possibly truncated, while 0.00041234 has scale 8 and is not.
        return KursNbpPorownanie.przelicznikNbp(currency) > 100
                && kurs.stripTrailingZeros().scale() <= 6;
    }

    /** Kurs ścięty do 6 miejsc, jaki serwer podał na ten dzień, jeśli taki był. */
    private BigDecimal kursNiepelny(String currency, LocalDate dzien) {
        if(dzien == null) {
            return null;
        }
        NbpResult wynik = cache.get(cacheKey(currency, dzien));
        return wynik == null ? null : wynik.niepelny();
    }

    private Optional<KursNbp> kurs(String currency, LocalDate date) {
        String key = cacheKey(currency, date);
        NbpResult cached = cache.get(key);
        if(cached != null) {
            return cached.rate();
        }
        // Najpierw kurs zapisany w bazie.
        Optional<KursNbp> zBazy = zBazy(currency, date);
        if(zBazy.isPresent()) {
            cache.put(key, NbpResult.of(zBazy.get()));
            return zBazy;
        }
        // This walks back from the requested day, offsets 0 to 6, to reach the last quotation. A
        // found rate is cached and stored under the requested day, not the day it was quoted on,
        // so the next lookup for that day hits the cache or database directly.
        for(int offset = 0; offset < MAX_LOOKBACK_DAYS; offset++) {
            LocalDate attempt = date.minusDays(offset);
            NbpResult result = callNbp(currency, attempt);
            // A network failure or active pause returns at once without caching anything. The next
            // call for this currency and day tries the server again once the pause ends.
            if(result.failed()) {
                return Optional.empty();
            }
            if(result.niepelny() != null) {
                // Kursu ściętego się nie używa; zostaje zapamiętany dla komunikatu błędu.
                cache.put(key, result);
                return Optional.empty();
            }
            if(result.rate().isPresent()) {
                cache.put(key, result);
                zapisz(currency, date, result.rate().get());
                return result.rate();
            }
            // Brak notowania: cofamy się o kolejny dzień.
        }
        // Only a full week without any quotation is cached as no quotation. After that the server
        // is not asked again for this key while the object lives.
        cache.put(key, NbpResult.noQuotation());
        return Optional.empty();
    }

    /** Kurs zapisany w bazie; kurs mogący być ścięty do 6 miejsc się pomija. */
    private Optional<KursNbp> zBazy(String currency, LocalDate date) {
        if(kursNbpMapper == null) {
            return Optional.empty();
        }
        try {
            KursNbpDb db = kursNbpMapper.find(currency, date);
            if(db == null || db.getKurs() == null || db.getKurs().signum() <= 0) {
                return Optional.empty();
            }
            // A stored rate that may have been cut to 6 decimals is ignored, so the lookup goes on
            // to the server instead of reusing an imprecise value.
            if(mogloZostacObciete(currency, db.getKurs())) {
                return Optional.empty();
            }
            return Optional.of(new KursNbp(currency, db.getKurs(), db.getKursZDnia()));
        } catch(RuntimeException e) {
            log.warn("Nie udało się odczytać kursu {} na {} z bazy: {}", currency, date, e);
            return Optional.empty();
        }
    }

    private void zapisz(String currency, LocalDate date, KursNbp kurs) {
        if(kursNbpMapper == null) {
            return;
        }
        KursNbpDb db = new KursNbpDb();
        db.setWaluta(currency);
        db.setDzien(date);
        db.setKurs(kurs.kurs());
        db.setKursZDnia(kurs.zDnia());
        // The timestamp is in seconds precision, in the LocalDateTime ISO text form.
        db.setPobrano(LocalDateTime.now().withNano(0).toString());
        try {
            kursNbpMapper.save(db);
        } catch(RuntimeException e) {
            log.warn("Nie udało się zapisać kursu {} na {} w bazie: {}", currency, date, e);
        }
    }

    private NbpResult callNbp(String currency, LocalDate date) {
        // Po błędzie sieci serwer nie jest odpytywany aż do końca przerwy.
        Long blad = ostatniBladNanos;
        // This compares a difference of nanoTime values rather than absolute values, as nanoTime
        // requires. While fewer than 60 s have passed since the last error, every lookup fails
        // immediately instead of waiting up to 20 s on the server.
        if(blad != null && zegarNanos.getAsLong() - blad < TimeUnit.SECONDS.toNanos(PRZERWA_PO_BLEDZIE_S)) {
            return NbpResult.failure();
        }
        try {
            List<KursWalutyDto> rates = kursyWalutService.pobierzKursy(date, List.of(currency))
                    .get(FETCH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // A successful reply ends any pause, even when it carries no quotation.
            ostatniBladNanos = null;
            if(rates == null || rates.isEmpty()) {
                return NbpResult.noQuotation();
            }
            return rates.stream()
                    .filter(dto -> dto != null && dto.getKurs() != null && dto.getKurs().signum() > 0)
                    .filter(dto -> currency.equalsIgnoreCase(CurrencyRateResolver.normalizeCurrencyCode(dto.getWaluta())))
                    .findFirst()
                    .map(dto -> {
                        if(mogloZostacObciete(currency, dto.getKurs())) {
                            log.warn("Serwer kursów podał kurs {} na {} z najwyżej 6 miejscami po przecinku ({}), a notowanie za 10 000 jednostek ma ich 8 — nie używam go jako kursu NBP.",
                                    currency, date, dto.getKurs().toPlainString());
                            return NbpResult.niepelny(dto.getKurs());
                        }
                        log.info("Pobrano kurs NBP {} na {}: {}", currency, date, dto.getKurs());
                        return NbpResult.of(new KursNbp(currency, dto.getKurs(),
                                dzienNotowania(dto.getKursZDnia(), date)));
                    })
                    .orElseGet(NbpResult::noQuotation);
        } catch(InterruptedException e) {
            // This restores the interrupt flag for the caller. An interrupt does not start the
            // error pause, because it is not a server fault.
            Thread.currentThread().interrupt();
            log.warn("Przerwano pobieranie kursu {} na {}", currency, date);
            return NbpResult.failure();
        } catch(Exception e) {
            // Any other error, including a timeout after 20 s, starts the pause that is checked at
            // the top of this method.
            ostatniBladNanos = zegarNanos.getAsLong();
            log.warn("Nie udało się pobrać kursu {} na {}: {}", currency, date, e.getMessage());
            return NbpResult.failure();
        }
    }

    /**
     * Dzień notowania z kursZDnia (pierwsze 10 znaków); gdy go brak albo jest
     * nieczytelny - dzień zapytania.
     */
    private static LocalDate dzienNotowania(String kursZDnia, LocalDate zapytanie) {
        if(kursZDnia == null || kursZDnia.isBlank()) {
            return zapytanie;
        }
        String dzien = kursZDnia.trim();
        try {
            // Only the leading yyyy-MM-dd part is parsed, so a date-time value still yields its
            // day.
            return LocalDate.parse(dzien.length() > 10 ? dzien.substring(0, 10) : dzien);
        } catch(DateTimeParseException e) {
            return zapytanie;
        }
    }

    /**
     * The key joins the normalized code and the ISO day. Different days or currencies never
     * collide because the code contains no "|".
     */
    private String cacheKey(String currency, LocalDate date) {
        return currency + "|" + date;
    }
}
