package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceFormatter;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceNumberingType;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.SchematNumeracjiMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.InvoiceNumberRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.SchematNumeracji;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SchematNumeracjiService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Generated;

import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchematNumeracjiServiceImpl implements SchematNumeracjiService
{
    @Generated
    private static final Logger log = LoggerFactory.getLogger(SchematNumeracjiServiceImpl.class);

    public static final String DEFAULT_SCHEME_NAME = "Standardowa Faktura Roczna";
    public static final String PREFERRED_CONTEXT_SCHEME_NAME = "Numer/Rok (00004/2026)";

    private static final Pattern SCHEMA_TOKEN_PATTERN = Pattern.compile("\\[(.+?)]");

    private final SchematNumeracjiMapper invoiceMapper;
    private final FakturaMapper fakturaMapper;

    @Inject
    public SchematNumeracjiServiceImpl(SchematNumeracjiMapper invoiceMapper, FakturaMapper fakturaMapper)
    {
        this.invoiceMapper = invoiceMapper;
        this.fakturaMapper = fakturaMapper;
    }

    @Override
    public List<SchematNumeracji> pobierzSchematy()
    {
        return invoiceMapper.pobierzWszystkieSchematy();
    }

    @Override
    @Transactional
    public String generujKolejnyNumer(String nip)
    {
        return generujKolejnyNumer((Integer) null, nip);
    }

    @Override
    @Transactional
    public String generujPodgladNumeru(String nip)
    {
        return generujPodgladNumeru((Integer) null, nip);
    }

    @Transactional
    @Override
    public String generujKolejnyNumer(Integer idSchematu, String nip)
    {
        fakturaMapper.rezerwujZapis();
        return generujKolejnyNumer(resolveSchematId(idSchematu), nip, InvoiceNumberingType.MAIN.discriminator());
    }

    @Override
    public String generujPodgladNumeru(Integer idSchematu, String nip)
    {
        return generujPodgladNumeru(resolveSchematId(idSchematu), nip, InvoiceNumberingType.MAIN.discriminator());
    }

    @Transactional
    @Override
    public String generujKolejnyNumer(Integer idSchematu, String nip, String dyskryminator)
    {
        fakturaMapper.rezerwujZapis();
        log.info("Rozpoczynam generowanie numeru faktury. SchematID: {}, NIP: {}, Dyskryminator: {}", idSchematu, nip, dyskryminator);

        String safeDiscriminator = normalizeDiscriminator(dyskryminator);
        log.debug("Ustalony dyskryminator dla zapytania: {}", safeDiscriminator);

        int schematId = resolveSchematId(idSchematu);
        SchematNumeracji schemat = pobierzWymaganySchemat(schematId);

        log.debug("Załadowano schemat: {} (Strategia: {})", schemat.getNazwa(), schemat.getStrategiaResetu());

        LocalDate teraz = LocalDate.now();

        // 1. Obliczenie kluczy czasowych (zależne od strategii resetu)
        KluczeLicznika klucze = obliczKlucze(schemat, teraz);
        log.debug("Obliczono klucze bazy danych: Rok={}, Miesiąc={}", klucze.rok, klucze.miesiac);

        // 2. Ustalanie kolejnej wartości.
        // WAŻNE: licznik jest zależny od: NIP + dyskryminator + schemat.
        // To pozwala mieć niezależny ciąg np. dla Faktur KOREKTA dla tego samego NIP.
        int nowaWartosc = ustalNastepnaWartosc(schematId, nip, safeDiscriminator, schemat, klucze);

        invoiceMapper.zapiszWartoscLicznika(schematId, nip, safeDiscriminator, klucze.rok, klucze.miesiac, nowaWartosc);

        log.debug("Zapisano nową wartość licznika: {}", nowaWartosc);

        // 3. Formatowanie wyniku wg wzorca
        String wynik = formatujWynik(nowaWartosc, teraz, safeDiscriminator, schemat);
        log.info("Pomyślnie wygenerowano numer: {}", wynik);

        return wynik;
    }

    @Override
    public String generujPodgladNumeru(Integer idSchematu, String nip, String dyskryminator)
    {
        log.debug("Generowanie podglądu (PREVIEW). SchematID: {}, Dyskryminator: {}", idSchematu, dyskryminator);

        String safeDiscriminator = normalizeDiscriminator(dyskryminator);

        int schematId = resolveSchematId(idSchematu);
        SchematNumeracji schemat = pobierzWymaganySchemat(schematId);

        LocalDate teraz = LocalDate.now();
        KluczeLicznika klucze = obliczKlucze(schemat, teraz);

        int nastepnaWartosc = ustalNastepnaWartosc(schematId, nip, safeDiscriminator, schemat, klucze);

        log.debug("Symulowana kolejna wartość: {}", nastepnaWartosc);

        String wynik = formatujWynik(nastepnaWartosc, teraz, safeDiscriminator, schemat);
        log.debug("Wygenerowany podgląd numeru: {}", wynik);

        return wynik;
    }

    @Override
    @Transactional
    public void zapiszOstatniNumer(String nip, String numer)
    {
        zapiszOstatniNumer(null, nip, numer);
    }

    @Override
    @Transactional
    public void zapiszOstatniNumer(Integer idSchematu, String nip, String numer)
    {
        zapiszOstatniNumer(idSchematu, nip, numer, InvoiceNumberingType.MAIN.discriminator());
    }

    @Override
    @Transactional
    public void zapiszOstatniNumer(Integer idSchematu, String nip, String numer, String dyskryminator)
    {
        fakturaMapper.rezerwujZapis();
        if (nip == null || nip.isBlank())
            throw new IllegalArgumentException("NIP nie może być pusty");
        if (numer == null || numer.isBlank())
            throw new IllegalArgumentException("Numer faktury nie może być pusty");

        InvoiceNumberingType typ = InvoiceNumberingType.fromDiscriminator(dyskryminator);
        int schematId = resolveSchematId(idSchematu);
        SchematNumeracji schemat = pobierzWymaganySchemat(schematId);
        KluczeLicznika klucze = obliczKlucze(schemat, LocalDate.now());
        ParsedInvoiceNumber parsed = parseInvoiceNumber(numer.trim(), schemat, typ);

        if (klucze.rok != 0 && !rokZgodny(parsed.year(), klucze.rok))
        {
            throw new IllegalArgumentException("Rok w numerze (" + parsed.year() + ") nie zgadza się z aktywnym okresem numeracji (" + klucze.rok + ")");
        }

        if (klucze.miesiac != 0 && parsed.month() != null && parsed.month() != klucze.miesiac)
        {
            throw new IllegalArgumentException("Miesiąc w numerze (" + parsed.month() + ") nie zgadza się z aktywnym okresem numeracji (" + klucze.miesiac + ")");
        }

        invoiceMapper.zapiszWartoscLicznika(schematId, nip, typ.discriminator(), klucze.rok, klucze.miesiac, parsed.counter());
        log.info("Zapisano ręcznie ostatni numer dla NIP {} (licznik {}): {}", nip, typ.discriminator(), numer);
    }

    private static String normalizeDiscriminator(String dyskryminator)
    {
        return dyskryminator == null || dyskryminator.isBlank() ? InvoiceNumberingType.MAIN.discriminator() : dyskryminator.trim();
    }

    private int resolveSchematId(Integer requestedId)
    {
        if (requestedId != null)
            return requestedId;

        Integer schematId = invoiceMapper.pobierzIdPoNazwie(DEFAULT_SCHEME_NAME);
        if (schematId == null)
        {
            throw new IllegalArgumentException("Nie znaleziono schematu numeracji o nazwie '" + DEFAULT_SCHEME_NAME + "'");
        }
        return schematId;
    }

    private SchematNumeracji pobierzWymaganySchemat(int idSchematu)
    {
        SchematNumeracji schemat = invoiceMapper.pobierzSchemat(idSchematu);
        if (schemat == null)
        {
            log.error("Błąd krytyczny: Nie znaleziono schematu o ID: {}", idSchematu);
            throw new IllegalArgumentException("Nie znaleziono schematu o ID: " + idSchematu);
        }
        return schemat;
    }

    private ParsedInvoiceNumber parseInvoiceNumber(String number, SchematNumeracji schemat, InvoiceNumberingType typ)
    {
        return parseInvoiceNumber(number, compileSchemaPattern(schemat, typ), schemat, typ);
    }

    private Pattern compileSchemaPattern(SchematNumeracji schemat, InvoiceNumberingType typ)
    {
        String wzor = typ.resolvePattern(schemat.getWzor());
        Matcher tokenMatcher = SCHEMA_TOKEN_PATTERN.matcher(wzor);
        StringBuilder regex = new StringBuilder("^");
        int lastIndex = 0;
        while (tokenMatcher.find())
        {
            regex.append(Pattern.quote(wzor.substring(lastIndex, tokenMatcher.start())));
            regex.append(tokenToRegex(tokenMatcher.group(1)));
            lastIndex = tokenMatcher.end();
        }
        regex.append(Pattern.quote(wzor.substring(lastIndex)));
        regex.append("$");
        return Pattern.compile(regex.toString());
    }

    private ParsedInvoiceNumber parseInvoiceNumber(String number, Pattern pattern, SchematNumeracji schemat, InvoiceNumberingType typ)
    {
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches())
            throw new IllegalArgumentException("Nieprawidłowy format numeru. Oczekiwany wzór: " + typ.resolvePattern(schemat.getWzor()));

        ParsedInvoiceNumber parsed = extract(matcher);
        if (parsed == null)
            throw new IllegalArgumentException("Wybrany schemat nie zawiera części numeracyjnej: " + schemat.getWzor());
        return parsed;
    }

    private ParsedInvoiceNumber extract(Matcher matcher)
    {
        String counterGroup = safeGroup(matcher, "counter");
        if (counterGroup == null)
            return null;

        return new ParsedInvoiceNumber(Integer.parseInt(counterGroup), parseOptionalInt(safeGroup(matcher, "year")),
            parseOptionalInt(safeGroup(matcher, "month")));
    }

    private String tokenToRegex(String token)
    {
        return switch (token)
        {
            case "rok" -> "(?<year>\\d{4})";
            case "rok_kr" -> "(?<year>\\d{2})";
            case "miesiac" -> "(?<month>\\d{2})";
            case "dzien" -> "\\d{2}";
            case "dyskryminator" -> ".+?";
            case "numer" -> "(?<counter>\\d+)";
            default ->
            {
                if (token.startsWith("numer_"))
                {
                    int width = Integer.parseInt(token.substring(6));
                    yield "(?<counter>\\d{" + width + "})";
                }
                throw new IllegalArgumentException("Nieobsługiwany token schematu numeracji: " + token);
            }
        };
    }

    private String safeGroup(Matcher matcher, String groupName)
    {
        try
        {
            return matcher.group(groupName);
        }
        catch (IllegalArgumentException ignored)
        {
            return null;
        }
    }

    private Integer parseOptionalInt(String rawValue)
    {
        return rawValue == null || rawValue.isBlank() ? null : Integer.parseInt(rawValue);
    }

    private static boolean rokZgodny(Integer rok, int kluczRok)
    {
        return rok == null || rok == kluczRok || (rok < 100 && rok == kluczRok % 100);
    }

    private int ustalNastepnaWartosc(int idSchematu, String nip, String dyskryminator, SchematNumeracji schemat, KluczeLicznika klucze)
    {
        InvoiceNumberingType typ = InvoiceNumberingType.fromDiscriminator(dyskryminator);
        Integer obecnaWartosc = invoiceMapper.pobierzWartoscLicznika(idSchematu, nip, dyskryminator, klucze.rok, klucze.miesiac);
        int licznik = obecnaWartosc == null ? 0 : obecnaWartosc;
        int maxIstniejacy = maxCounterFromExistingInvoices(schemat, nip, klucze, typ);

        log.debug("Licznik z bazy: {}, max z istniejących faktur: {}", licznik, maxIstniejacy);
        return Math.max(licznik, maxIstniejacy) + 1;
    }

    private int maxCounterFromExistingInvoices(SchematNumeracji schemat, String nip, KluczeLicznika klucze, InvoiceNumberingType typ)
    {
        List<Pattern> patterns = compileCandidatePatterns(schemat, typ);
        if (patterns.isEmpty())
            return 0;

        boolean filterByType = typ != InvoiceNumberingType.MAIN;
        int max = 0;
        for (InvoiceNumberRow row : fakturaMapper.findSalesInvoiceNumbersForNip(nip))
        {
            if (row == null || row.getNumerFaktury() == null || row.getNumerFaktury().isBlank())
                continue;

            if (filterByType && !typ.matches(row.getRodzajFaktury()))
                continue;

            ParsedInvoiceNumber parsed = parseWithAnyPattern(row.getNumerFaktury().trim(), patterns);
            if (parsed == null)
                continue;

            if ((klucze.rok != 0 && !rokZgodny(parsed.year(), klucze.rok)) || (klucze.miesiac != 0 && parsed.month() != null && parsed.month() != klucze.miesiac))
                continue;

            max = Math.max(max, parsed.counter());
        }
        return max;
    }

    private List<Pattern> compileCandidatePatterns(SchematNumeracji schemat, InvoiceNumberingType typ)
    {
        List<Pattern> patterns = new ArrayList<>(2);
        List<InvoiceNumberingType> kandydaci = typ == InvoiceNumberingType.MAIN ? List.of(typ) : List.of(typ, InvoiceNumberingType.MAIN);

        for (InvoiceNumberingType kandydat : kandydaci)
        {
            try
            {
                patterns.add(compileSchemaPattern(schemat, kandydat));
            }
            catch (RuntimeException e)
            {
                log.warn("Nie można zbudować wzorca numeracji dla schematu '{}' ({}): {}", schemat.getNazwa(), kandydat.resolvePattern(schemat.getWzor()), e.getMessage());
            }
        }
        return patterns;
    }

    private ParsedInvoiceNumber parseWithAnyPattern(String numer, List<Pattern> patterns)
    {
        for (Pattern pattern : patterns)
        {
            Matcher matcher = pattern.matcher(numer);
            if (!matcher.matches())
                continue;

            ParsedInvoiceNumber parsed = extract(matcher);
            if (parsed != null)
                return parsed;
        }
        return null;
    }

    private String formatujWynik(int numer, LocalDate data, String dyskryminator, SchematNumeracji schemat)
    {
        int startRoku = schemat.getStartRokuFinansowego() != null ? schemat.getStartRokuFinansowego() : 1;
        String wzor = InvoiceNumberingType.fromDiscriminator(dyskryminator).resolvePattern(schemat.getWzor());
        // Tworzymy formatter
        InvoiceFormatter formatter = new InvoiceFormatter(numer, data, dyskryminator, startRoku);
        String sformatowany = formatter.formatuj(wzor);
        log.debug("Sformatowano numer: {} wg wzoru: '{}' -> {}", numer, wzor, sformatowany);
        return sformatowany;
    }

    // --- Klasa pomocnicza ---
    private static class KluczeLicznika
    {
        int rok;
        int miesiac;

        public KluczeLicznika(int rok, int miesiac)
        {
            this.rok = rok;
            this.miesiac = miesiac;
        }
    }

    // --- Logika wewnętrzna ---

    private KluczeLicznika obliczKlucze(SchematNumeracji schemat, LocalDate data)
    {
        // 1. Pobierz numer miesiąca, od którego liczy się "Nowy Rok"
        // Jeśli w bazie jest null, ustawiamy domyślnie 1 (Styczeń).
        // Dzięki temu dla miesiąca startowego = 1, wyjdzie klasyczny rok kalendarzowy.
        int startRoku = (schemat.getStartRokuFinansowego() != null) ? schemat.getStartRokuFinansowego() : 1;
        // 2. Ustal "Rok Sekwencji" (Logiczny Rok Numeracyjny)
        // Przykład: Start=4 (Kwiecień).
        // Dla 2026-03-15: 3 < 4, więc to nadal Rok Fiskalny 2025.
        // Dla 2026-04-02: 4 >= 4, więc to już Rok Fiskalny 2026.
        int rokSekwencji;
        if (data.getMonthValue() >= startRoku)
        {
            rokSekwencji = data.getYear();
        }
        else
        {
            rokSekwencji = data.getYear() - 1;
        }
        int kluczRok = 0;
        int kluczMiesiac = 0;
        switch (schemat.getStrategiaResetu())
        {
            case MONTHLY:
                kluczRok = rokSekwencji;
                kluczMiesiac = data.getMonthValue(); // W kluczu bazy (miesiąc) trzymamy fizyczny miesiąc
                // (Ciekawostka: Jeśli chcesz, aby reset miesięczny nastąpił dokładnie tego dnia co roczny,
                // tutaj też moglibyśmy logicznie przesunąć klucz miesiąca, ale zazwyczaj reset miesięczny
                // i tak następuje 1-go dnia miesiąca, co naturalnie oddziela dane w bazie).
                break;
            case YEARLY:
                // Kluczem jest początek cyklu (np. 2025)
                kluczRok = rokSekwencji;
                kluczMiesiac = 0;
                break;
            case GLOBAL:
                // Brak resetu - klucze zawsze puste
                kluczRok = 0;
                kluczMiesiac = 0;
                break;
        }
        return new KluczeLicznika(kluczRok, kluczMiesiac);
    }

    private record ParsedInvoiceNumber(int counter, Integer year, Integer month)
    {
    }
}
