package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

/**
 * Ustala fakturę pierwotną, do której odwołuje się faktura korygująca — po numerze KSeF albo po
 * numerze faktury (i ewentualnie dacie wystawienia). Sprzeczne albo niejednoznaczne dane odwołania
 * są zgłaszane w {@link Wynik}.
 */
@Slf4j
public final class OdwolanieFakturyKorygowanej {

    private static final String PORADA = " Popraw numer faktury albo numer KSeF faktury pierwotnej.";

    private OdwolanieFakturyKorygowanej() {}

    /**
     * Wynik rozstrzygnięcia odwołania faktury korygowanej.
     *
     * <ul>
     *   <li><b>zgodność</b> — {@code faktura} to ustalona faktura pierwotna (albo {@code null}, gdy
     *       nic nie pasuje);</li>
     *   <li><b>sprzeczność</b> — pola odwołania wskazują różne faktury; {@code sprzecznosc} zawiera
     *       opis z poradą;</li>
     *   <li><b>niejednoznaczność</b> — dane wskazują kilka różnych dokumentów sprzedawcy;
     *       {@code kandydaci} zawiera te dokumenty.</li>
     * </ul>
     */
    public record Wynik(FakturaDb faktura, String sprzecznosc, String niejednoznacznosc, List<FakturaDb> kandydaci) {

        public boolean sprzeczne() {
            return sprzecznosc != null;
        }

        public boolean niejednoznaczne() {
            return niejednoznacznosc != null;
        }

        static Wynik zgodne(FakturaDb faktura) {
            return new Wynik(faktura, null, null, List.of());
        }

        static Wynik niezgodne(String opis) {
            return niezgodne(opis, PORADA);
        }

        static Wynik niezgodne(String opis, String porada) {
            return new Wynik(null, opis + porada, null, List.of());
        }

        static Wynik niejednoznaczne(String opis, List<FakturaDb> kandydaci) {
            return new Wynik(null, null, opis, List.copyOf(kandydaci));
        }
    }

    /**
     * Ustala fakturę korygowaną po wpisanych polach odwołania.
     *
     * @param numerFaktury    wpisany numer faktury pierwotnej (może być pusty)
     * @param numerKsef       wpisany numer KSeF faktury pierwotnej (może być pusty)
     * @param dataPierwotna   wpisana data wystawienia faktury pierwotnej; zawęża faktury znalezione
     *                        po numerze i jest porównywana z fakturą znalezioną po numerze KSeF
     * @param sprzedawcaNip   NIP sprzedawcy korekty
     * @param wyszukanie      wyszukiwanie faktur w bazie
     */
    public static Wynik ustal(String numerFaktury, String numerKsef, LocalDate dataPierwotna,
                              String sprzedawcaNip, FakturaLookup wyszukanie) {
        // Blank or whitespace-only input becomes null, so an empty field takes part in no lookup
        // and in no comparison.
        String numer = przytnij(numerFaktury);
        String ksef = przytnij(numerKsef);

        // A hit by KSeF number takes priority; the list found by invoice number is only checked
        // against it.
        FakturaDb poKsef = ksef != null ? wyszukanie.poNumerzeKsef(ksef) : null;
        List<FakturaDb> kandydaci = numer != null
                ? kandydaci(wyszukanie.wszystkiePoNumerze(numer), dataPierwotna) : List.of();

        if (poKsef != null) {
            String sprzedawcaKsef = TaxIdValidator.normalize(poKsef.getSprzedawcaNip());
            String sprzedawcaKorekty = TaxIdValidator.normalize(sprzedawcaNip);
            String numerKsefTrafienia = przytnij(poKsef.getNumerFaktury());
            // numer KSeF należy do faktury innego sprzedawcy niż sprzedawca korekty
            if (!sprzedawcaKsef.isEmpty() && !sprzedawcaKorekty.isEmpty() && !sprzedawcaKsef.equals(sprzedawcaKorekty)) {
                return Wynik.niezgodne("Numer KSeF " + ksef + " należy do faktury " + numerKsefTrafienia
                        + " sprzedawcy " + przytnij(poKsef.getSprzedawcaNip())
                        + ", a korekta dotyczy faktury sprzedawcy " + przytnij(sprzedawcaNip) + ".");
            }
            // The trimmed number is compared exactly, so "FV/1" and "fv/1" count as different
            // invoices.
            if (numer != null && !numer.equals(numerKsefTrafienia)) {
                return Wynik.niezgodne("Numer KSeF " + ksef + " należy do faktury " + numerKsefTrafienia
                        + ", a w polu „Nr Faktury Pierwotnej” jest " + numer + ".");
            }
            // A date is a conflict only when both the entered date and the KSeF invoice's date are
            // present.
            if (dataPierwotna != null && poKsef.getDataWystawienia() != null
                    && !dataPierwotna.equals(poKsef.getDataWystawienia())) {
                return Wynik.niezgodne("Numer KSeF " + ksef + " należy do faktury " + numerKsefTrafienia
                                + " z dnia " + poKsef.getDataWystawienia()
                                + ", a w polu „Data Pierwotna” jest " + dataPierwotna + ".",
                        " Popraw numer KSeF albo datę faktury pierwotnej.");
            }
            // po numerze znaleziono faktury, ale żadna z nich nie jest fakturą wskazaną przez KSeF
            if (!kandydaci.isEmpty() && kandydaci.stream().noneMatch(f -> f.getId() == poKsef.getId())) {
                return Wynik.niezgodne("Numer KSeF " + ksef + " i numer " + numer
                        + " wskazują w bazie dwie różne faktury sprzedawcy " + przytnij(sprzedawcaNip) + ".");
            }
            return Wynik.zgodne(poKsef);
        }

        // brak faktury o wpisanym numerze KSeF, a faktura znaleziona po numerze ma inny numer KSeF
        if (ksef != null) {
            // Only the first differing KSeF number among the candidates is reported; candidates
            // without a KSeF number are ignored.
            String innyKsef = kandydaci.stream()
                    .map(f -> przytnij(f.getNumerKSeF()))
                    .filter(k -> k != null && !k.equals(ksef))
                    .findFirst().orElse(null);
            if (innyKsef != null) {
                return Wynik.niezgodne("Faktura " + numer + " ma numer KSeF " + innyKsef
                        + ", a w polu „Nr KSeF Pierwotny” jest " + ksef + ".");
            }
        }

        // kilka różnych dokumentów o tym numerze — żaden nie jest wybierany automatycznie
        if (kandydaci.size() > 1 && !kopieJednegoDokumentu(kandydaci)) {
            return Wynik.niejednoznaczne(opisNiejednoznacznosci(numer, dataPierwotna, ksef, kandydaci), kandydaci);
        }
        // With no candidates this returns a consistent result with a null invoice, not an error.
        return Wynik.zgodne(wybierz(kandydaci));
    }

    /**
     * Wybiera fakturę korygowaną spośród faktur o numerze pierwotnym (bez proform, opcjonalnie
     * z podaną datą wystawienia). Zwraca {@code null}, gdy nic nie pasuje albo pasujące faktury są
     * różnymi dokumentami.
     */
    public static FakturaDb wybierzPoNumerze(List<FakturaDb> faktury, LocalDate dataPierwotna) {
        return wybierz(kandydaci(faktury, dataPierwotna));
    }

    private static List<FakturaDb> kandydaci(List<FakturaDb> faktury, LocalDate dataPierwotna) {
        // A null list is treated like an empty one. Proformas are dropped before the date filter,
        // so a proforma never makes the result ambiguous.
        return faktury == null ? List.of() : faktury.stream()
                .filter(Objects::nonNull)
                // proformy nie są brane pod uwagę jako faktury korygowane
                .filter(f -> !InvoiceTypeHelper.isProforma(rodzaj(f)))
                .filter(f -> dataPierwotna == null || dataPierwotna.equals(f.getDataWystawienia()))
                .toList();
    }

    private static FakturaDb wybierz(List<FakturaDb> kandydaci) {
        // Zero or one candidate needs no tie-break.
        if (kandydaci.size() <= 1) {
            return kandydaci.isEmpty() ? null : kandydaci.get(0);
        }
        if (!kopieJednegoDokumentu(kandydaci)) {
            // różne dokumenty o tym samym numerze — żaden nie zostaje wybrany
            log.info("Numer faktury pierwotnej wskazuje {} różne dokumenty sprzedawcy — faktura korygowana nieustalona",
                    kandydaci.size());
            return null;
        }
        // kopie jednego dokumentu: pierwsza z numerem KSeF, a gdy żadna go nie ma — o największym id
        return kandydaci.stream().filter(f -> przytnij(f.getNumerKSeF()) != null).findFirst()
                .orElseGet(() -> kandydaci.stream().max(Comparator.comparingLong(FakturaDb::getId)).orElse(null));
    }

    /**
     * Czy kandydaci to kopie jednego dokumentu (ta sama data wystawienia i rodzaj, co najwyżej jeden
     * numer KSeF).
     */
    private static boolean kopieJednegoDokumentu(List<FakturaDb> kandydaci) {
        // Assumes a non-empty list; both callers pass at least two candidates.
        FakturaDb wzor = kandydaci.get(0);
        boolean tenSamDokument = kandydaci.stream().allMatch(f ->
                Objects.equals(f.getDataWystawienia(), wzor.getDataWystawienia())
                        && rodzaj(f).equals(rodzaj(wzor)));
        // Copies may differ in having or lacking a KSeF number, but two different KSeF numbers
        // mean two documents.
        long numeryKsef = kandydaci.stream()
                .map(f -> przytnij(f.getNumerKSeF()))
                .filter(Objects::nonNull)
                .distinct()
                .count();
        return tenSamDokument && numeryKsef <= 1;
    }

    private static String opisNiejednoznacznosci(String numer, LocalDate dataPierwotna, String ksef,
                                                 List<FakturaDb> kandydaci) {
        // posortowane rodzaje bez powtórzeń
        TreeSet<String> rodzaje = new TreeSet<>();
        kandydaci.forEach(f -> rodzaje.add(rodzaj(f).isEmpty() ? "bez rodzaju" : rodzaj(f)));
        int liczba = kandydaci.size();
        // odmiana liczebnika: 2–4 (poza 12–14) → „różne dokumenty”, pozostałe → „różnych dokumentów”
        boolean dwaDoCztery = liczba % 10 >= 2 && liczba % 10 <= 4 && (liczba % 100 < 12 || liczba % 100 > 14);
        String wskazanie = ksef == null
                ? " Wpisz „Nr KSeF Pierwotny” faktury korygowanej."
                : " Numer KSeF " + ksef + " nie należy do żadnego z nich.";
        return "Numer " + numer + (dataPierwotna != null ? " z dnia " + dataPierwotna : "") + " wskazuje "
                + liczba + (dwaDoCztery ? " różne dokumenty" : " różnych dokumentów")
                + " sprzedawcy korekty (rodzaje: " + String.join(", ", rodzaje) + ")."
                + wskazanie
                + " Jeśli faktura pierwotna nie ma numeru KSeF, w bazie są różne dokumenty o tym"
                + " samym numerze i dacie — skontaktuj się z pomocą techniczną, żeby je sprawdzić.";
    }

    private static String rodzaj(FakturaDb faktura) {
        // A missing type becomes "" so that rodzaj(...).equals never meets null.
        return Objects.toString(przytnij(faktura.getRodzajFaktury()), "");
    }

    private static String przytnij(String wartosc) {
        if (wartosc == null) return null;
        String przyciete = wartosc.trim();
        return przyciete.isEmpty() ? null : przyciete;
    }
}
