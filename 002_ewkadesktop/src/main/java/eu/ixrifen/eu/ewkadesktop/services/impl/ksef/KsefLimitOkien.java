package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Limit kroczących okien (sekunda, minuta, godzina) dla jednego kontekstu NIP.
 * Rejestruje każde pojedyncze żądanie i pozwala wstrzymać kontekst na zadany czas.
 */
public class KsefLimitOkien {

    private static final Duration SEKUNDA = Duration.ofSeconds(1);
    private static final Duration MINUTA = Duration.ofMinutes(1);
    private static final Duration GODZINA = Duration.ofHours(1);

    private final int naSekunde;
    private final int naMinute;
    private final int naGodzine;
    private final Clock zegar;
    private final Map<String, Deque<Instant>> zadania = new HashMap<>();
    private final Map<String, Instant> wstrzymaneDo = new HashMap<>();

    /** Limity w tych samych, dokładnych jednostkach okien. */
    protected KsefLimitOkien(int naSekunde, int naMinute, int naGodzine, Clock zegar) {
        this.naSekunde = naSekunde;
        this.naMinute = naMinute;
        this.naGodzine = naGodzine;
        this.zegar = zegar;
    }

    /** Liczba zadań przypadających na jeden kontekst NIP w ciągu godziny. */
    public int limitNaGodzine() {
        return naGodzine;
    }

    /**
     * Rejestruje jedno żądanie, gdy wszystkie trzy okna mają wolny slot.
     * Zwraca false przy wyczerpanym limicie albo trwającym wstrzymaniu;
     * odrzucenie nie zużywa budżetu.
     */
    public synchronized boolean zajmij(String nip) {
        // Checked before recording, so a rejected call adds no timestamp and uses no budget.
        if (wolneOd(nip).isPresent()) {
            return false;
        }
        zadaniaKontekstu(nip).addLast(zegar.instant());
        return true;
    }

    /**
     * Czas, od którego budżet NIP ma wolny slot, z uwzględnieniem wstrzymania.
     * Empty, gdy budżet jest dostępny.
     */
    public synchronized Optional<Instant> wolneOd(String nip) {
        Instant teraz = zegar.instant();
        // Copy after pruning entries older than one hour; the hour window is the longest, so
        // nothing needed by the shorter windows is lost.
        List<Instant> okno = new ArrayList<>(zadaniaKontekstu(nip));
        Optional<Instant> najpozniej = Optional.ofNullable(wstrzymaneDo.get(klucz(nip)))
                .filter(teraz::isBefore);
        // The latest of the pause and the three windows wins, since a slot needs all of them free
        // at once.
        for (Optional<Instant> chwila : List.of(
                wolneWOknie(okno, teraz, SEKUNDA, naSekunde),
                wolneWOknie(okno, teraz, MINUTA, naMinute),
                wolneWOknie(okno, teraz, GODZINA, naGodzine))) {
            if (chwila.isPresent() && (najpozniej.isEmpty() || chwila.get().isAfter(najpozniej.get()))) {
                najpozniej = chwila;
            }
        }
        return najpozniej;
    }

    /** Wstrzymuje budżet NIP na podany czas; późniejszy termin wygrywa. */
    public synchronized void wstrzymaj(String nip, Duration naIle) {
        // A shorter pause never shortens a longer one already in force.
        wstrzymaneDo.merge(klucz(nip), zegar.instant().plus(naIle),
                (wczesniej, nowy) -> wczesniej.isAfter(nowy) ? wczesniej : nowy);
    }

    /** Od którego momentu okno ma wolne miejsce; empty, gdy limit nie jest osiągnięty. */
    private static Optional<Instant> wolneWOknie(List<Instant> zadania, Instant teraz, Duration okno, int limit) {
        Instant granica = teraz.minus(okno);
        List<Instant> wOknie = zadania.stream()
                .filter(chwila -> chwila.isAfter(granica)).toList();
        // With limit 0 this always yields a time, so that window is never free.
        if (wOknie.size() < limit) {
            return Optional.empty();
        }
        // The oldest request that must leave the window; for example, limit 3 with requests at 10,
        // 20 and 30 s in a minute window gives free at 70 s.
        return Optional.of(wOknie.get(wOknie.size() - limit).plus(okno));
    }

    private Deque<Instant> zadaniaKontekstu(String nip) {
        Deque<Instant> okno = zadania.computeIfAbsent(klucz(nip), klucz -> new ArrayDeque<>());
        Instant granica = zegar.instant().minus(GODZINA);
        // Entries exactly one hour old are dropped, matching the strict isAfter used for the
        // windows.
        while (!okno.isEmpty() && !okno.peekFirst().isAfter(granica)) {
            okno.removeFirst();
        }
        return okno;
    }

    static String klucz(String nip) {
        String znormalizowany = TaxIdValidator.normalize(nip).toUpperCase(Locale.ROOT);
        // "PL" plus ten digits and the same ten digits share one budget.
        return znormalizowany.matches("PL\\d{10}") ? znormalizowany.substring(2) : znormalizowany;
    }
}
