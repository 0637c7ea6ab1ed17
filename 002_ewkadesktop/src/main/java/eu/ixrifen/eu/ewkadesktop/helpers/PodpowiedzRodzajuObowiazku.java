/*
 * Suggests a tax-obligation type for a sales invoice that has none set yet. The constructor
 * indexes already classified sales invoices by a buyer key and stores each one's normalized item
 * names. dla then looks for that buyer's invoices sharing an item name. If any exist, the
 * suggestion can only come from them; otherwise each item name is matched against fixed phrase
 * groups whose obligation arises when the invoice is issued. Both routes end in jesliZmienia,
 * which keeps a suggestion only when accepting it moves the JPK period or removes a warning.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class PodpowiedzRodzajuObowiazku {

    /**
     * A suggested type, the user-facing justification text, and the year-month the obligation
     * falls into once the type is accepted.
     */
    public record Podpowiedz(RodzajObowiazkuPodatkowego rodzaj, String uzasadnienie, YearMonth okresPoPrzyjeciu) {
    }

    /**
     * Tested against the lead-in word that was just consumed. Once a service-like word has been
     * skipped, a group's wzorzecPoUsludze pattern may also be tried.
     */
    private static final Pattern SLOWO_USLUGI = wzorzec("(?:us[łl]ug\\w*|[śs]wiadczeni\\w*|op[łl]at\\w*|abonament\\w*|rycza[łl]t\\w*|wynagrodzeni\\w*)\\b");

    /**
     * Consumes exactly one lead-in word, or the two-word forms "z tytułu" and "w zakresie", plus
     * any spaces, dashes, colons, commas and periods after it. The \b keeps a word from matching
     * only a prefix of a longer word.
     */
    private static final Pattern WSTEP_DO_SWIADCZENIA = wzorzec(
        "(?:us[łl]ug\\w*|[śs]wiadczeni\\w*|op[łl]at\\w*|abonament\\w*|rat[aęy]|sprzeda[żz]\\w*|dostaw[aęy]|refaktur\\w*|zu[żz]yci\\w*|rozliczeni\\w*"
            + "|nale[żz]no[śs][ćc]\\w*|koszt(?:y|u|[óo]w)?|rycza[łl]t\\w*|wynagrodzeni\\w*|dystrybuc(?:j|yjn)\\w*|za|z\\s+tytu[łl]u|w\\s+zakresie"
            + "|ca[łl]odobow\\w*|miesi[ęe]czn\\w*|comiesi[ęe]czn\\w*|kwartaln\\w*|roczn\\w*|sta[łl](?:a|e|y|ej|ego|ych|ym|ą)|fizyczn\\w*)\\b[\\s\\p{Pd}:,.]*");

    private static final Pattern POCZATEK_BEZ_LITER = Pattern.compile("^[^\\p{L}]+");

    /**
     * Groups are tried in list order and the first one that matches wins. A group matches when its
     * main pattern matches at the current position, or its wzorzecPoUsludze does after a service
     * word. Its exclusion pattern must then find nothing anywhere in the whole lowercased name.
     * For example, "najem samochodu z kierowcą" matches the first group at "najem", but "kierowc"
     * vetoes it and no other group or lead-in applies, so no group is found.
     */
    private static final List<Grupa> WYSTAWIENIE_FAKTURY = List.of(
        new Grupa("najem, dzierżawę lub leasing",
            wzorzec("\\b(?:wy|pod)?naj(?:em|mu|mie|mem|my|mów)\\b|\\bwynaj[ęe]ci\\w*|\\b(?:pod)?dzier[żz]aw|\\bczynsz|\\bleasing"),
            null,
            wzorzec("pracowni|personel|kierowc|operator|z\\s+obs[łl]ug|za[łl]og|\\bwykup|sprzeda|po[śs]rednictw|prowizj|doradztw|ubezpiecz|\\bcesj")),
        new Grupa("dostawę energii albo gazu przewodowego",
            wzorzec("\\benergi[aięi]\\s+(?:elektryczn|ciepln|ch[łl]odnicz)|\\bgaz(?:u)?\\s+(?:przewodow|ziemn)|\\bpaliw\\w*\\s+gazow|\\bdystrybucj\\w*\\s+energii"),
            null,
            wzorzec("spr[ęe][żz]on|skroplon|\\bcng\\b|\\blng\\b|butl|licznik|magazyn|audyt|pomiar|przy[łl][ąa]cz|instalac|monta[żz]|projekt")),
        new Grupa("usługi telekomunikacyjne",
            wzorzec("\\btelekomunikacj[aąeęiy]\\b"
                + "|\\btelekomunikacyjn\\w*\\s+(?:us[łl]ug(?:a|i|ę|ą|ami|ach|om)?|abonament(?:u|em|y|[óo]w|ami|ach|om)?|[łl][ąa]cz(?:e|a|u|em|ami|ach|om)"
                + "|po[łl][ąa]cze(?:nie|nia|niu|niem|niami|niach|niom|[ńn])|transmisj(?:a|i|ę|ą))\\b"
                + "|\\bdost[ęe]p\\w*\\s+do\\s+internetu"
                + "|\\babonament\\w*\\s+(?:telefoniczn|internetow|kom[óo]rkow)"),
            wzorzec("\\btelekomunikacyjn\\w*\\b"),
            wzorzec("kabel|kabl|szaf|sprz[ęe]t|urz[ąa]dze|router|maszt|monta[żz]|instalac|projekt|budow|napraw|serwis|modem|anten|[łl][ąa]cznik|[łl][ąa]cznic|"
                + "[łl][ąa]cz[óo]wk")),
        new Grupa("ochronę osób albo mienia",
            wzorzec("\\bochron\\w*\\s+(?:fizyczn\\w*\\s+)?(?:os[óo]b\\b|mieni)|\\bdoz[óo]r(?:u|em|ze)?\\b(?!\\s+techniczn)|\\bprzechowywani\\w*\\s+mieni"),
            null,
            wzorzec("sprzeda|dostaw|zakup|\\bsystem(?:u|y|[óo]w|em|ami|om)?\\b|sprz[ęe]t|urz[ąa]dze|kamer|czujnik|sejf|monta[żz]|instalac|projekt|serwis|"
                + "napraw|konserwac|szkoleni|ubezpiecz")),
        new Grupa("stałą obsługę prawną albo biurową",
            wzorzec("\\bsta[łl]\\w*\\s+obs[łl]ug\\w*\\s+(?:prawn|biurow)"),
            null,
            wzorzec("ksi[ęe]gow|sprzeda|sprz[ęe]t|urz[ąa]dze|materia[łl]")));

    /**
     * The only types that a buyer's history may suggest; any other agreed type yields no
     * history-based suggestion.
     */
    private static final Set<RodzajObowiazkuPodatkowego> Z_HISTORII = Set.of(
        RodzajObowiazkuPodatkowego.WYSTAWIENIE_FAKTURY,
        RodzajObowiazkuPodatkowego.OKRESY_ROZLICZENIOWE);

    /**
     * Invoice-type codes excluded both from history and from receiving a suggestion.
     */
    private static final Set<String> BEZ_PODPOWIEDZI = Set.of("ZAL", "ROZ", "KOR", "KOR_ZAL", "KOR_ROZ", "PROFORMA");

    /**
     * Month names, their cases and abbreviations, and Roman numerals II–XII are dropped during
     * normalization. This lets "Najem lokalu, marzec" and "Najem lokalu kwiecień" both reduce to
     * "najem lokalu", so the same item on different months still counts as the same item.
     */
    private static final Set<String> SLOWA_MIESIECY = Set.of(
        "styczen", "stycznia", "styczniu",
        "luty", "lutego", "lutym",
        "marzec", "marca", "marcu",
        "kwiecien", "kwietnia", "kwietniu",
        "maj", "maja", "maju", "czerwiec", "czerwca", "czerwcu",
        "lipiec", "lipca", "lipcu", "sierpien", "sierpnia", "sierpniu",
        "wrzesien", "wrzesnia", "wrzesniu",
        "pazdziernik", "pazdziernika", "pazdzierniku",
        "listopad", "listopada", "listopadzie",
        "grudzien", "grudnia", "grudniu",
        "sty", "lut", "mar", "kwi", "cze", "lip", "sie", "wrz", "paz", "lis", "gru",
        "ii", "iii", "iv", "vi", "vii", "viii", "ix", "xi", "xii");

    private static final Pattern NIE_LITERY = Pattern.compile("[^\\p{L}]+");

    private static final Pattern ZNAKI_DIAKRYTYCZNE = Pattern.compile("\\p{M}+");

    /**
     * Buyer key to that buyer's eligible, already classified invoices, in the iteration order of
     * the constructor's collection.
     */
    private final Map<String, List<FakturaDb>> historiaNabywcow = new HashMap<>();
    /**
     * Keyed by instance identity. Lookups pass the exact objects held in historiaNabywcow, so they
     * never depend on FakturaDb equals or hashCode.
     */
    private final Map<FakturaDb, Set<String>> nazwyHistorii = new IdentityHashMap<>();

    /**
     * Only invoices with a type set but no explicit obligation date, not in DRAFT status and of an
     * eligible invoice type count as evidence. A null collection leaves the index empty.
     */
    public PodpowiedzRodzajuObowiazku(Collection<FakturaDb> sprzedaz) {
        if (sprzedaz == null) {
            return;
        }
        for (FakturaDb faktura : sprzedaz) {
            if (faktura == null || faktura.getRodzajObowiazkuPodatkowego() == null) {
                continue;
            }
            if (faktura.getDataObowiazkuPodatkowego() != null || faktura.getLocalStatus() == LocalStatus.DRAFT
                || !rodzajFakturyZPodpowiedzia(faktura)) {
                continue;
            }
            String nabywca = kluczNabywcy(faktura);
            if (nabywca == null) {
                continue;
            }
            historiaNabywcow.computeIfAbsent(nabywca, k -> new ArrayList<>()).add(faktura);
            nazwyHistorii.put(faktura, nazwyPozycji(faktura));
        }
    }

    /**
     * Only invoices still lacking both a type and an obligation date get a suggestion.
     */
    public Optional<Podpowiedz> dla(FakturaDb faktura) {
        if (faktura == null || faktura.getRodzajObowiazkuPodatkowego() != null
            || faktura.getDataObowiazkuPodatkowego() != null || !rodzajFakturyZPodpowiedzia(faktura)) {
            return Optional.empty();
        }
        // Null here means some item has no usable name. One unreadable item blocks any suggestion,
        // because the rest could not justify the whole invoice.
        List<String> nazwy = nazwyWszystkichPozycji(faktura);
        if (nazwy == null) {
            return Optional.empty();
        }
        Set<String> pozycje = nazwyPozycji(faktura);
        // Evidence is every other invoice of the same buyer sharing at least one normalized name.
        // Once any exists, an empty result from zHistorii is final; there is no fallback to
        // matching phrases.
        List<FakturaDb> dowody = historia(faktura).stream()
            .filter(inna -> !Collections.disjoint(nazwyHistorii.get(inna), pozycje))
            .toList();
        if (!dowody.isEmpty()) {
            return zHistorii(faktura, pozycje, dowody);
        }
        return zPozycji(faktura, nazwy);
    }

    /**
     * Excludes the invoice itself both by reference and by a positive matching id, so a separately
     * loaded copy is not counted as its own evidence.
     */
    private List<FakturaDb> historia(FakturaDb faktura) {
        String nabywca = kluczNabywcy(faktura);
        if (nabywca == null) {
            return List.of();
        }
        return historiaNabywcow.getOrDefault(nabywca, List.of()).stream()
            .filter(inna -> inna != faktura && !tenSamRekord(inna, faktura))
            .toList();
    }

    private Optional<Podpowiedz> zHistorii(FakturaDb faktura, Set<String> pozycje, List<FakturaDb> dowody) {
        // Every normalized name on this invoice must appear on some evidence invoice. With names
        // {a, b} and evidence covering only {a}, nothing is suggested.
        Set<String> pokryte = dowody.stream()
            .flatMap(inna -> nazwyHistorii.get(inna).stream())
            .filter(pozycje::contains)
            .collect(Collectors.toSet());
        if (!pokryte.containsAll(pozycje)) {
            return Optional.empty();
        }
        Set<RodzajObowiazkuPodatkowego> rodzaje = new LinkedHashSet<>();
        dowody.forEach(inna -> rodzaje.add(inna.getRodzajObowiazkuPodatkowego()));
        // Evidence that disagrees, such as one invoice with each of two types, yields nothing.
        if (rodzaje.size() != 1 || !Z_HISTORII.contains(rodzaje.iterator().next())) {
            return Optional.empty();
        }
        // The newest invoice by issue date is cited; null dates sort lowest, and equal dates fall
        // back to the higher id.
        FakturaDb ostatnia = dowody.stream()
            .max(Comparator.comparing(FakturaDb::getDataWystawienia, Comparator.nullsFirst(Comparator.<LocalDate>naturalOrder()))
                .thenComparingLong(FakturaDb::getId))
            .orElseThrow();
        String uzasadnienie = "Faktury tego nabywcy z tą samą pozycją („%s”) mają wskazany ten rodzaj obowiązku (%s, ostatnia %s z %s)."
            .formatted(skrot(pozycjaDowodu(ostatnia, pozycje)), liczbaFaktur(dowody.size()),
                ostatnia.getNumerFaktury() == null ? "bez numeru" : ostatnia.getNumerFaktury(),
                ostatnia.getDataWystawienia());
        return jesliZmienia(faktura, rodzaje.iterator().next(), uzasadnienie);
    }

    private Optional<Podpowiedz> zPozycji(FakturaDb faktura, List<String> nazwy) {
        Set<String> opisy = new LinkedHashSet<>();
        for (String nazwa : nazwy) {
            // The group patterns are lowercase and are compiled without CASE_INSENSITIVE, so
            // lowering the name here is what lets capitalized names match.
            Optional<Grupa> grupa = grupaSwiadczenia(nazwa.toLowerCase(Locale.ROOT));
            if (grupa.isEmpty()) {
                // Every item must fall into some group; a single unmatched item cancels the
                // suggestion.
                return Optional.empty();
            }
            opisy.add(grupa.get().opis());
        }
        String uzasadnienie = "Pozycje wskazują %s („%s”) — obowiązek powstaje z chwilą wystawienia faktury (art. 19a ust. 5 pkt 4 ustawy o VAT)."
            .formatted(String.join(", ", opisy), skrot(nazwy.getFirst()));
        return jesliZmienia(faktura, RodzajObowiazkuPodatkowego.WYSTAWIENIE_FAKTURY, uzasadnienie);
    }

    private static Optional<Grupa> grupaSwiadczenia(String male) {
        // Leading digits, numbering and punctuation are removed so that matching starts at the
        // first letter.
        String od = POCZATEK_BEZ_LITER.matcher(male).replaceFirst("");
        boolean poUsludze = false;
        // Example, "usługa telekomunikacyjna": no group matches at "usługa". The lead-in consumes
        // "usługa " and sets poUsludze. At "telekomunikacyjna" the telecom main pattern fails,
        // because no word boundary follows "telekomunikacj" plus one vowel. Its after-service
        // pattern succeeds, so the telecom group is returned.
        while (!od.isEmpty()) {
            for (Grupa grupa : WYSTAWIENIE_FAKTURY) {
                if (grupa.pasuje(od, male, poUsludze)) {
                    return Optional.of(grupa);
                }
            }
            Matcher wstep = WSTEP_DO_SWIADCZENIA.matcher(od);
            if (!wstep.lookingAt()) {
                return Optional.empty();
            }
            poUsludze |= SLOWO_USLUGI.matcher(wstep.group()).lookingAt();
            od = od.substring(wstep.end());
        }
        return Optional.empty();
    }

    /**
     * Compares the current JPK qualification with the outcome under the suggested type. Suggests
     * only when the period changes, or when a current warning disappears while the period stays
     * the same.
     */
    private static Optional<Podpowiedz> jesliZmienia(FakturaDb faktura, RodzajObowiazkuPodatkowego rodzaj, String uzasadnienie) {
        // An invoice issued after its payment term gets no issue-date suggestion.
        if (rodzaj == RodzajObowiazkuPodatkowego.WYSTAWIENIE_FAKTURY && poTerminie(faktura)) {
            return Optional.empty();
        }
        JpkPeriodResolver.Kwalifikacja teraz = JpkPeriodResolver.dlaSprzedazy(faktura);
        TaxObligationResolver.Obowiazek po = TaxObligationResolver.ustal(faktura, rodzaj);
        LocalDate data = po.data();
        // Without a resolvable obligation date there is no period to report.
        if (data == null) {
            return Optional.empty();
        }
        YearMonth okresPo = YearMonth.from(data);
        boolean innyOkres = !okresPo.equals(teraz.okres());
        boolean bezOstrzezenia = teraz.ostrzezenie() != null && po.ostrzezenie() == null;
        if (!innyOkres && !bezOstrzezenia) {
            return Optional.empty();
        }
        return Optional.of(new Podpowiedz(rodzaj, uzasadnienie, okresPo));
    }

    /**
     * True only when both dates exist and issue is strictly later; issuing on the due date itself
     * does not count.
     */
    private static boolean poTerminie(FakturaDb faktura) {
        LocalDate termin = faktura.getTerminPlatnosci();
        LocalDate wystawienie = faktura.getDataWystawienia();
        return termin != null && wystawienie != null && wystawienie.isAfter(termin);
    }

    private static boolean rodzajFakturyZPodpowiedzia(FakturaDb faktura) {
        return !BEZ_PODPOWIEDZI.contains(faktura.getRodzajFaktury());
    }

    /**
     * Null items are skipped, but a null, blank or fully filtered name rejects the whole invoice.
     * A list containing only null items also gives null.
     */
    private static List<String> nazwyWszystkichPozycji(FakturaDb faktura) {
        if (faktura.getPozycje() == null || faktura.getPozycje().isEmpty()) {
            return null;
        }
        List<String> nazwy = new ArrayList<>();
        for (FakturaPozycja pozycja : faktura.getPozycje()) {
            if (pozycja == null) {
                continue;
            }
            String nazwa = pozycja.getNazwa();
            if (nazwa == null || nazwa.isBlank() || znormalizowana(nazwa).isEmpty()) {
                return null;
            }
            nazwy.add(nazwa);
        }
        return nazwy.isEmpty() ? null : nazwy;
    }

    /**
     * Returns the raw, non-normalized name from the cited invoice for display. It falls back to a
     * normalized name from this invoice; pozycje is never empty here, since dla has already
     * required a usable name.
     */
    private static String pozycjaDowodu(FakturaDb dowod, Set<String> pozycje) {
        for (FakturaPozycja pozycja : dowod.getPozycje()) {
            if (pozycja != null && pozycja.getNazwa() != null && pozycje.contains(znormalizowana(pozycja.getNazwa()))) {
                return pozycja.getNazwa();
            }
        }
        return pozycje.iterator().next();
    }

    /**
     * Identifiers are tried in the order NIP, EU VAT number, other ID. The first one that is
     * non-empty after normalization decides the key, and the prefixes keep the three kinds of
     * number apart. If none is present, the result is null and the invoice is left out of history.
     */
    static String kluczNabywcy(FakturaDb faktura) {
        String nip = eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator.normalize(faktura.getNabywcaNip());
        if (!nip.isEmpty()) {
            return "NIP:" + nip;
        }
        String vatUe = eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator.normalize(faktura.getNabywcaNrVatUe());
        if (!vatUe.isEmpty()) {
            return "UE:" + zPrefiksem(faktura.getNabywcaPrefiksUe(), vatUe);
        }
        String nrId = eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator.normalize(faktura.getNabywcaNrId());
        if (!nrId.isEmpty()) {
            return "ID:" + zPrefiksem(faktura.getNabywcaKodKrajuTin(), nrId);
        }
        return null;
    }

    /**
     * Writes the country code exactly once. With prefix "de", both "de123" and "123" give "DE123".
     */
    private static String zPrefiksem(String prefiks, String numer) {
        String kraj = eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator.normalize(prefiks).toUpperCase(Locale.ROOT);
        String wielkie = numer.toUpperCase(Locale.ROOT);
        if (!kraj.isEmpty() && wielkie.startsWith(kraj)) {
            wielkie = wielkie.substring(kraj.length());
        }
        return kraj + wielkie;
    }

    /**
     * Unlike nazwyWszystkichPozycji, this skips unusable names instead of rejecting the invoice.
     * It is used for the index and for set comparisons.
     */
    static Set<String> nazwyPozycji(FakturaDb faktura) {
        Set<String> wynik = new LinkedHashSet<>();
        if (faktura.getPozycje() == null) {
            return wynik;
        }
        for (FakturaPozycja pozycja : faktura.getPozycje()) {
            if (pozycja == null || pozycja.getNazwa() == null) {
                continue;
            }
            String nazwa = znormalizowana(pozycja.getNazwa());
            if (!nazwa.isEmpty()) {
                wynik.add(nazwa);
            }
        }
        return wynik;
    }

    private static String znormalizowana(String nazwa) {
        // 'ł' is replaced by hand because NFD does not decompose it. Other diacritics split into
        // base letter plus mark, and the marks are stripped.
        String bezZnakow = ZNAKI_DIAKRYTYCZNE.matcher(
            Normalizer.normalize(nazwa.toLowerCase(Locale.ROOT).replace('ł', 'l'), Normalizer.Form.NFD)).replaceAll("");
        List<String> slowa = new ArrayList<>();
        for (String slowo : NIE_LITERY.split(bezZnakow)) {
            // Single-letter words are dropped, including leading empty pieces from the split.
            // Digits never survive, because the split removes every non-letter.
            if (slowo.length() > 1 && !SLOWA_MIESIECY.contains(slowo)) {
                slowa.add(slowo);
            }
        }
        return String.join(" ", slowa);
    }

    /**
     * Ids of zero or below are treated as unsaved records, which never match by id.
     */
    private static boolean tenSamRekord(FakturaDb a, FakturaDb b) {
        return a.getId() > 0 && a.getId() == b.getId();
    }

    private static String liczbaFaktur(int n) {
        return Liczebnik.zLiczba(n, "faktura", "faktury", "faktur");
    }

    private static String skrot(String tekst) {
        String jednaLinia = tekst.strip().replaceAll("\\s+", " ");
        // Names up to 60 characters are kept whole. A 70-character name becomes its first 57
        // characters plus "…".
        return jednaLinia.length() <= 60 ? jednaLinia : jednaLinia.substring(0, 57) + "…";
    }

    /**
     * UNICODE_CHARACTER_CLASS makes \w and \b treat Polish letters as word characters.
     */
    private static Pattern wzorzec(String regex) {
        return Pattern.compile(regex, Pattern.UNICODE_CASE | Pattern.UNICODE_CHARACTER_CLASS);
    }

    /**
     * opis is inserted into the justification; wzorzecPoUsludze is null for groups without an
     * after-service form.
     */
    private record Grupa(String opis, Pattern wzorzec, Pattern wzorzecPoUsludze, Pattern wykluczenia) {

        boolean pasuje(String od, String nazwa, boolean poUsludze) {
            boolean rozpoznana = wzorzec.matcher(od).lookingAt()
                || (poUsludze && wzorzecPoUsludze != null && wzorzecPoUsludze.matcher(od).lookingAt());
            // Exclusions search the whole lowercased name, not just the remainder after lead-ins,
            // so a disqualifying word anywhere vetoes the match.
            return rozpoznana && (wykluczenia == null || !wykluczenia.matcher(nazwa).find());
        }
    }
}
