package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Opis jakości danych, na których policzono sumy: liczby dokumentów,
/// ostrzeżenia i lista dokumentów do sprawdzenia.
///
/// Wpływ ostrzeżenia:
/// - `sumy` — rozliczenia bez odjętych zaliczek albo rozliczenia, których
///   program nie mógł sprawdzić; wtedy `sumyPewne` jest false.
/// - `kwoty_pln` — dokumenty w walucie obcej bez kursu, pominięte w kwotach
///   w PLN; wtedy `kwotyPlnPelne` jest false.
/// - `informacja` — kurs z dokumentu, szkice w sumach, pro-formy poza sumami
///   i ucięta lista; nie zmienia pewności.
record JakoscDanych(
        long liczbaDokumentow,
        @JsonProperty("liczba_w_sumach") long liczbaWSumach,
        long liczbaProform,
        long liczbaSzkicow,
        @JsonProperty("liczba_szkicow_w_sumach") long liczbaSzkicowWSumach,
        long liczbaBezKursu,
        @JsonProperty("liczba_kurs_z_dokumentu") long liczbaKursZDokumentu,
        boolean sumyPewne,
        boolean kwotyPlnPelne,
        List<Ostrzezenie> ostrzezenia,
        List<DokumentDoSprawdzenia> dokumentyDoSprawdzenia,
        long liczbaDokumentowDoSprawdzenia) {

    static final int MAX_DOKUMENTOW = 20;

    static final String SUMY = "sumy";
    static final String KWOTY_PLN = "kwoty_pln";
    static final String INFORMACJA = "informacja";
    static final String ROZLICZENIE_DO_SPRAWDZENIA = "rozliczenie_do_sprawdzenia";
    static final String ROZLICZENIE_NIEUSTALONE = "rozliczenie_nieustalone";
    static final String BEZ_KURSU = "bez_kursu";
    static final String KURS_Z_DOKUMENTU = "kurs_z_dokumentu";
    static final String SZKICE = "szkice";
    static final String PROFORMY = "proformy";
    static final String LISTA_UCIETA = "lista_ucieta";
    static final String POWOD_BEZ_KURSU = "brak kursu NBP i kursu w dokumencie";
    /// Kolejność to pierwszeństwo przy dokumencie mającym kilka przyczyn naraz
    /// (rozstrzyga, pod jaką przyczyną wpis trafi na listę).
    private static final List<String> PRZYCZYNY = List.of(
            ROZLICZENIE_DO_SPRAWDZENIA, ROZLICZENIE_NIEUSTALONE, BEZ_KURSU);

    record Ostrzezenie(String kod, long liczba, String wplyw, String tekst) {}

    /// Dokument do przejrzenia. `kod` i `powod` dotyczą pierwszej przyczyny
    /// według [#PRZYCZYNY], `kody` to wszystkie jego przyczyny.
    record DokumentDoSprawdzenia(long id, String numer, String waluta, BigDecimal brutto, String kod,
            List<String> kody, String powod) {}

    /// Zbiera liczniki i dokumenty do sprawdzenia podczas czytania wierszy,
    /// a na końcu buduje [JakoscDanych].
    static final class Zbieracz {
        private long dokumenty;
        private long proformy;
        private long szkice;
        private long szkiceWSumach;
        private long kursZDokumentu;
        private long rozliczeniaDoSprawdzenia;
        private long rozliczeniaNieustalone;
        private long bezKursu;
        private final Map<Long, Dokument> dokumentyDoSprawdzenia = new LinkedHashMap<>();
        /// Id dokumentów zgłoszonych z daną przyczyną, w kolejności zgłoszeń.
        private final Map<String, List<Long>> idPrzyczyn = new LinkedHashMap<>();

        /**
         * liczba counts documents in the row; drafts in pro-forma rows go into the overall draft
         * count but not into szkiceWSumach.
         */
        void wiersz(long liczba, long szkiceWiersza, boolean proforma) {
            dokumenty += liczba;
            szkice += szkiceWiersza;
            if (proforma) {
                proformy += liczba;
            } else {
                szkiceWSumach += szkiceWiersza;
            }
        }

        void kursZDokumentu() {
            kursZDokumentu += 1;
        }

        void bezKursu(long id, String numer, String waluta, BigDecimal brutto) {
            bezKursu += 1;
            dodajDokument(id, numer, waluta, brutto, BEZ_KURSU, POWOD_BEZ_KURSU);
        }

        void rozliczenieDoSprawdzenia(long id, String numer, String waluta, BigDecimal brutto, String powod) {
            rozliczeniaDoSprawdzenia += 1;
            dodajDokument(id, numer, waluta, brutto, ROZLICZENIE_DO_SPRAWDZENIA, powod);
        }

        void rozliczenieNieustalone(long id, String numer, String waluta, BigDecimal brutto, String powod) {
            rozliczeniaNieustalone += 1;
            dodajDokument(id, numer, waluta, brutto, ROZLICZENIE_NIEUSTALONE, powod);
        }

        /// Dokument zapisywany jest raz; dla każdej przyczyny zostaje pierwszy
        /// podany powód, a id trafia na listę tej przyczyny.
        private void dodajDokument(long id, String numer, String waluta, BigDecimal brutto, String kod, String powod) {
            // A document reported several times is stored once; a repeated cause keeps its first
            // reason.
            dokumentyDoSprawdzenia.computeIfAbsent(id, i -> new Dokument(id, numer, waluta, brutto))
                    .powody.putIfAbsent(kod, powod);
            // The id is appended on every report, so one id can appear more than once in a cause's
            // list; lista() removes repeats.
            idPrzyczyn.computeIfAbsent(kod, k -> new ArrayList<>()).add(id);
        }

        /// Najwyżej [#MAX_DOKUMENTOW] wpisów w kolejności [#PRZYCZYNY]; każdy
        /// dokument pojawia się raz, pod swoją pierwszą przyczyną.
        private List<DokumentDoSprawdzenia> lista() {
            List<DokumentDoSprawdzenia> lista = new ArrayList<>();
            Set<Long> dodane = new HashSet<>();
            for (String kod : PRZYCZYNY) {
                for (long id : idPrzyczyn.getOrDefault(kod, List.of())) {
                    // The limit is checked before each candidate, so the list stops at exactly
                    // MAX_DOKUMENTOW entries.
                    if (lista.size() == MAX_DOKUMENTOW) {
                        return lista;
                    }
                    Dokument dokument = dokumentyDoSprawdzenia.get(id);
                    // A document is listed only under its highest-priority cause, and the set
                    // skips repeats of the same id within that cause.
                    if (kod.equals(dokument.kody().get(0)) && dodane.add(id)) {
                        lista.add(dokument.wpis());
                    }
                }
            }
            return lista;
        }

        JakoscDanych zbuduj() {
            List<DokumentDoSprawdzenia> lista = lista();
            // This counts distinct documents, not entries on the truncated list, so it can exceed
            // MAX_DOKUMENTOW.
            long doSprawdzenia = dokumentyDoSprawdzenia.size();
            List<Ostrzezenie> ostrzezenia = new ArrayList<>();
            dodaj(ostrzezenia, ROZLICZENIE_DO_SPRAWDZENIA, rozliczeniaDoSprawdzenia, SUMY,
                    "Faktury rozliczeniowe zapisane bez odjęcia zaliczek (sumy mogą liczyć zaliczkę dwa razy): ");
            dodaj(ostrzezenia, ROZLICZENIE_NIEUSTALONE, rozliczeniaNieustalone, SUMY,
                    "Faktury rozliczeniowe, w których program nie mógł sprawdzić odjęcia zaliczek: ");
            dodaj(ostrzezenia, BEZ_KURSU, bezKursu, KWOTY_PLN,
                    "Dokumenty w walucie obcej bez kursu, pominięte w kwotach w PLN: ");
            dodaj(ostrzezenia, KURS_Z_DOKUMENTU, kursZDokumentu, INFORMACJA,
                    "Dokumenty przeliczone na PLN kursem z dokumentu, bo brak notowania NBP: ");
            dodaj(ostrzezenia, SZKICE, szkiceWSumach, INFORMACJA,
                    "Szkice (niewysłane do KSeF) uwzględnione w sumach: ");
            dodaj(ostrzezenia, PROFORMY, proformy, INFORMACJA,
                    "Pro-formy w liczbie dokumentów, poza sumami: ");
            // For example, 35 documents to check give a list of 20 and an informational warning
            // saying 20 of 35.
            if (doSprawdzenia > MAX_DOKUMENTOW) {
                ostrzezenia.add(new Ostrzezenie(LISTA_UCIETA, doSprawdzenia, INFORMACJA,
                        "Lista dokumentów do sprawdzenia pokazuje " + MAX_DOKUMENTOW
                        + " z " + doSprawdzenia + "."));
            }
            // Pewność wynika z wpływu zebranych ostrzeżeń.
            boolean sumyPewne = ostrzezenia.stream().noneMatch(o -> SUMY.equals(o.wplyw()));
            boolean kwotyPlnPelne = ostrzezenia.stream().noneMatch(o -> KWOTY_PLN.equals(o.wplyw()));
            // Documents in totals equal all documents minus pro-formas; for example 12 documents
            // with 2 pro-formas give 10.
            return new JakoscDanych(dokumenty, dokumenty - proformy, proformy, szkice, szkiceWSumach,
                    bezKursu, kursZDokumentu, sumyPewne, kwotyPlnPelne, List.copyOf(ostrzezenia),
                    List.copyOf(lista), doSprawdzenia);
        }

        private static void dodaj(List<Ostrzezenie> ostrzezenia, String kod, long liczba, String wplyw, String opis) {
            // Zero counts produce no warning, so an empty list means no issues were found.
            if (liczba > 0) {
                ostrzezenia.add(new Ostrzezenie(kod, liczba, wplyw, opis + liczba + "."));
            }
        }
    }

    private static final class Dokument {
        private final long id;
        private final String numer;
        private final String waluta;
        private final BigDecimal brutto;
        private final Map<String, String> powody = new LinkedHashMap<>();

        Dokument(long id, String numer, String waluta, BigDecimal brutto) {
            this.id = id;
            this.numer = numer;
            this.waluta = waluta;
            this.brutto = brutto;
        }

        /// Każda przyczyna tego dokumentu, w kolejności [#PRZYCZYNY].
        List<String> kody() {
            return PRZYCZYNY.stream().filter(powody::containsKey).toList();
        }

        DokumentDoSprawdzenia wpis() {
            List<String> kody = kody();
            // Safe to take the first cause because a Dokument is only created through
            // dodajDokument, which always records a cause from PRZYCZYNY.
            String kod = kody.get(0);
            return new DokumentDoSprawdzenia(id, numer, waluta, brutto, kod, kody, powody.get(kod));
        }
    }
}
