/*
 * Finds the stored original invoice that a correction refers to, using the original invoice
 * number, KSeF number, original date and the correction's seller NIP. ustal looks the invoice up
 * by KSeF number and collects candidates by invoice number through the supplied FakturaLookup. It
 * cross-checks the KSeF hit against the seller, number, date and candidates. The result is a
 * Wynik: a match (possibly with no invoice), a contradiction with advice, or an ambiguity that
 * lists the candidates. Without a KSeF hit, selection falls to kopieJednegoDokumentu and wybierz,
 * which wybierzPoNumerze also uses.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

/**
 * Ustala fakturę korygowaną (pierwotną) na podstawie numeru faktury, numeru KSeF
 * i daty pierwotnej.
 */
@Slf4j
public final class OdwolanieFakturyKorygowanej {

    /** Domyślna porada dopisywana do komunikatu o sprzeczności. */
    private static final String PORADA = " Popraw numer faktury albo numer KSeF faktury pierwotnej.";

    private OdwolanieFakturyKorygowanej() {
        // klasa narzędziowa
    }

    /**
     * Wynik ustalenia: znaleziona faktura albo opis sprzeczności lub
     * niejednoznaczności wraz z kandydatami.
     */
    public record Wynik(FakturaDb faktura, String sprzecznosc, String niejednoznacznosc,
                        List<FakturaDb> kandydaci) {

        public boolean sprzeczne() {
            return sprzecznosc != null;
        }

        /** Numer wskazuje kilka różnych dokumentów. */
        public boolean niejednoznaczne() {
            return niejednoznacznosc != null;
        }

        static Wynik zgodne(FakturaDb faktura) {
            return new Wynik(faktura, null, null, List.of());
        }

        static Wynik niezgodne(String opis) {
            return niezgodne(opis, PORADA);
        }

        /**
         * The advice is appended directly to the description, so each description ends with a full
         * stop and each advice starts with a space.
         */
        static Wynik niezgodne(String opis, String porada) {
            return new Wynik(null, opis + porada, null, List.of());
        }

        static Wynik niejednoznaczne(String opis, List<FakturaDb> kandydaci) {
            return new Wynik(null, null, opis, List.copyOf(kandydaci));
        }
    }

    /**
     * @param wyszukanie dostęp do faktur w bazie
     */
    public static Wynik ustal(String numerFaktury, String numerKsef, LocalDate dataPierwotna,
                              String sprzedawcaNip,
                              FakturaLookup wyszukanie) {
        // przytnij turns blank input into null, so an empty form field counts as not given.
        String numerPierwotny = przytnij(numerFaktury);
        String ksefPierwotny = przytnij(numerKsef);

        // numer KSeF ma pierwszeństwo przed numerem faktury
        FakturaDb poKsef = ksefPierwotny != null ? wyszukanie.poNumerzeKsef(ksefPierwotny) : null;
        // Candidates are collected even when the KSeF lookup hits, because the check before the
        // match compares the hit against them.
        List<FakturaDb> kandydaci = numerPierwotny != null
                ? kandydaci(wyszukanie.wszystkiePoNumerze(numerPierwotny), dataPierwotna)
                : List.of();

        if (poKsef != null) {
            String sprzedawcaKsef = TaxIdValidator.normalize(poKsef.getSprzedawcaNip());
            String sprzedawcaKorekty = TaxIdValidator.normalize(sprzedawcaNip);
            String numerKsefTrafienia = przytnij(poKsef.getNumerFaktury());
            // The seller check runs only when both normalized NIPs are non-empty, so a NIP missing
            // on either side never causes a contradiction.
            if (!sprzedawcaKsef.isEmpty() && !sprzedawcaKorekty.isEmpty()
                    && !sprzedawcaKsef.equals(sprzedawcaKorekty)) {
                return Wynik.niezgodne("Numer KSeF " + ksefPierwotny
                        + " należy do faktury " + numerKsefTrafienia
                        + " sprzedawcy " + przytnij(poKsef.getSprzedawcaNip())
                        + ", a korekta dotyczy faktury sprzedawcy "
                        + przytnij(sprzedawcaNip) + ".");
            }
            // If the KSeF hit has no invoice number, numerKsefTrafienia is null and any entered
            // number counts as a mismatch.
            if (numerPierwotny != null && !numerPierwotny.equals(numerKsefTrafienia)) {
                return Wynik.niezgodne("Numer KSeF " + ksefPierwotny
                        + " należy do faktury " + numerKsefTrafienia
                        + ", a w polu „Nr Faktury Pierwotnej” jest " + numerPierwotny + ".");
            }
            // The date check is skipped when either date is missing.
            if (dataPierwotna != null && poKsef.getDataWystawienia() != null
                    && !dataPierwotna.equals(poKsef.getDataWystawienia())) {
                return Wynik.niezgodne("Numer KSeF " + ksefPierwotny
                        + " należy do faktury " + numerKsefTrafienia
                        + " z dnia " + poKsef.getDataWystawienia()
                        + ", a w polu „Data Pierwotna” jest " + dataPierwotna + ".",
                        " Popraw numer KSeF albo datę faktury pierwotnej.");
            }
            // An empty candidate list does not block the match, for example when no invoice with
            // that number is stored or none has the given date. Otherwise the KSeF hit must be one
            // of the candidates.
            if (!kandydaci.isEmpty() && kandydaci.stream()
                    .noneMatch(faktura -> faktura.getId() == poKsef.getId())) {
                return Wynik.niezgodne("Numer KSeF " + ksefPierwotny
                        + " i numer " + numerPierwotny
                        + " wskazują w bazie dwie różne faktury sprzedawcy "
                        + przytnij(sprzedawcaNip) + ".");
            }
            return Wynik.zgodne(poKsef);
        }
        // A KSeF number was entered but no stored invoice has it.
        if (ksefPierwotny != null) {
            String innyKsef = kandydaci.stream()
                    .map(f -> przytnij(f.getNumerKSeF()))
                    .filter(k -> k != null && !k.equals(ksefPierwotny))
                    .findFirst().orElse(null);
            // Only a candidate carrying a different KSeF number conflicts; candidates without a
            // KSeF number pass.
            if (innyKsef != null) {
                return Wynik.niezgodne("Faktura " + numerPierwotny + " ma numer KSeF " + innyKsef
                        + ", a w polu „Nr KSeF Pierwotny” jest " + ksefPierwotny + ".");
            }
        }

        // różne dokumenty o tym samym numerze — nie zgadujemy, który jest pierwotny
        if (kandydaci.size() > 1 && !kopieJednegoDokumentu(kandydaci)) {
            return Wynik.niejednoznaczne(opisNiejednoznacznosci(numerPierwotny, dataPierwotna,
                    ksefPierwotny, kandydaci), kandydaci);
        }
        // Distinct documents are rejected just above, so here the candidates are none (the match
        // carries null), one, or copies of one document.
        return Wynik.zgodne(wybierz(kandydaci));
    }

    /** Wybór faktury pierwotnej spośród faktur o tym samym numerze. */
    public static FakturaDb wybierzPoNumerze(List<FakturaDb> faktury, LocalDate dataPierwotna) {
        // Applies the same filtering and selection as ustal without any cross-checks, and returns
        // null when the number points at distinct documents.
        return wybierz(kandydaci(faktury, dataPierwotna));
    }

    /**
     * Faktury bez proform, z datą wystawienia równą dacie pierwotnej, jeśli ją podano.
     */
    private static List<FakturaDb> kandydaci(List<FakturaDb> faktury, LocalDate dataPierwotna) {
        // A null list gives no candidates and null entries are dropped. A date filter removes
        // invoices issued on another day or with no issue date.
        return faktury == null ? List.of() : faktury.stream()
                .filter(Objects::nonNull)
                .filter(f -> !InvoiceTypeHelper.isProforma(rodzaj(f)))
                .filter(f -> dataPierwotna == null || dataPierwotna.equals(f.getDataWystawienia()))
                .toList();
    }

    /**
     * Jedyny kandydat albo, gdy wszyscy są kopiami jednego dokumentu, kopia z numerem
     * KSeF lub ta o największym id; {@code null} przy różnych dokumentach.
     */
    private static FakturaDb wybierz(List<FakturaDb> kandydaci) {
        // Zero candidates give null and one candidate is returned as is.
        if (kandydaci.size() <= 1) {
            return kandydaci.isEmpty() ? null : kandydaci.get(0);
        }
        if (!kopieJednegoDokumentu(kandydaci)) {
            log.info("Numer faktury pierwotnej wskazuje {} różne dokumenty sprzedawcy — faktura korygowana nieustalona",
                    kandydaci.size());
            return null;
        }
        // All copies share at most one distinct KSeF number, so the first copy that has one stands
        // for the document. If no copy has one, the highest id is taken.
        return kandydaci.stream()
                .filter(f -> przytnij(f.getNumerKSeF()) != null)
                .findFirst()
                .orElseGet(() -> kandydaci.stream()
                        .max(Comparator.comparingLong(FakturaDb::getId))
                        .orElse(null));
    }

    private static boolean kopieJednegoDokumentu(List<FakturaDb> kandydaci) {
        // Requires a non-empty list, because get(0) would throw; both callers pass more than one
        // candidate.
        FakturaDb wzor = kandydaci.get(0);
        // kopie mają tę samą datę i rodzaj oraz najwyżej jeden numer KSeF
        boolean tenSamDokument = kandydaci.stream().allMatch(f ->
                Objects.equals(f.getDataWystawienia(), wzor.getDataWystawienia())
                        && rodzaj(f).equals(rodzaj(wzor)));
        // Counts distinct trimmed KSeF numbers and ignores missing ones. For example, three copies
        // where two carry the same number and one has none give 1 and count as copies.
        long numeryKsef = kandydaci.stream()
                .map(f -> przytnij(f.getNumerKSeF()))
                .filter(Objects::nonNull)
                .distinct()
                .count();
        return tenSamDokument && numeryKsef <= 1;
    }

    private static String opisNiejednoznacznosci(String numer, LocalDate dataPierwotna,
                                                 String ksefPierwotny,
                                                 List<FakturaDb> kandydaci) {
        // The TreeSet sorts the kinds and keeps each one once, so the message lists every kind a
        // single time in order.
        TreeSet<String> rodzaje = new TreeSet<>();
        kandydaci.forEach(f -> rodzaje.add(rodzaj(f).isEmpty() ? "bez rodzaju" : rodzaj(f)));
        int liczba = kandydaci.size();
        String wskazanie = ksefPierwotny == null
                ? " Wpisz „Nr KSeF Pierwotny” faktury korygowanej."
                : " Numer KSeF " + ksefPierwotny + " nie należy do żadnego z nich.";
        // With three candidates, Liczebnik gives "3 różne dokumenty"; with five it gives "5
        // różnych dokumentów".
        return "Numer " + numer + (dataPierwotna != null ? " z dnia " + dataPierwotna : "")
                + " wskazuje " + Liczebnik.zLiczba(liczba, "różny dokument",
                "różne dokumenty", "różnych dokumentów") + " sprzedawcy korekty (rodzaje: "
                + String.join(", ", rodzaje) + ")." + wskazanie
                + " Jeśli faktura pierwotna nie ma numeru KSeF, w bazie są różne dokumenty"
                + " o tym samym numerze i dacie — skontaktuj się z pomocą techniczną,"
                + " żeby je sprawdzić.";
    }

    private static String rodzaj(FakturaDb faktura) {
        // Returns an empty string instead of null, so a missing kind can be compared with equals
        // and added to the TreeSet.
        return Objects.toString(przytnij(faktura.getRodzajFaktury()), "");
    }

    private static String przytnij(String wartosc) {
        if (wartosc == null) {
            return null;
        }
        String przyciete = wartosc.trim();
        return przyciete.isEmpty() ? null : przyciete;
    }
}
