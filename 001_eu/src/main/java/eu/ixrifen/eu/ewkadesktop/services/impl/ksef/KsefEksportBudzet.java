package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Zużycie limitu eksportów KSeF i stan wstrzymania eksportu, osobno dla każdego NIP-u.
 * Uwzględniany jest tylko ogólny limit godzinowy.
 */
@Singleton
public class KsefEksportBudzet {

    /** Limit: 20 eksportów w przesuwnym oknie jednej godziny. */
    public static final int LIMIT_NA_GODZINE = 20;

    private static final Duration OKNO = Duration.ofHours(1);
    private static final DateTimeFormatter GODZINA = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Warsaw"));

    private final Clock zegar;
    private final Map<String, Deque<Instant>> eksporty = new HashMap<>();
    private final Map<String, Instant> wstrzymaneDo = new HashMap<>();

    @Inject
    public KsefEksportBudzet() {
        // UTC is only the source of instants; displayed times use the Warsaw zone from GODZINA.
        this(Clock.systemUTC());
    }

    /**
     * A fixed or offset clock can be passed here so window expiry is deterministic.
     */
    public KsefEksportBudzet(Clock zegar) {
        this.zegar = zegar;
    }

    /** Rezerwuje jeden eksport w bieżącym oknie. false = brak miejsca albo trwa wstrzymanie. */
    public synchronized boolean zajmij(String nip) {
        Deque<Instant> okno = oknoBiezace(nip);
        // The window check comes first, so expired entries are pruned even when the request is
        // refused.
        if (okno.size() >= LIMIT_NA_GODZINE || wstrzymanie(nip).isPresent()) {
            return false;
        }
        okno.addLast(zegar.instant());
        return true;
    }

    /** Chwila, od której będzie miejsce na {@code ile} eksportów — po wygaśnięciu wpisów okna
     * albo po końcu wstrzymania, zależnie co później; pusta, gdy miejsce jest już teraz. */
    public synchronized Optional<Instant> wolneDopieroOd(String nip, int ile) {
        List<Instant> okno = new ArrayList<>(oknoBiezace(nip));
        // Number of window entries that must expire first. Example: 19 entries, ile = 3, limit 20
        // gives 2, so the answer is the second oldest entry plus one hour.
        int nadmiar = okno.size() + ile - LIMIT_NA_GODZINE;
        Optional<Instant> wedlugOkna = nadmiar <= 0
                ? Optional.empty()
                : Optional.of(okno.get(nadmiar - 1).plus(OKNO));
        Optional<Instant> wstrzymanie = wstrzymanie(nip);
        if (wedlugOkna.isEmpty() || wstrzymanie.isEmpty()) {
            return wedlugOkna.or(() -> wstrzymanie);
        }
        return wedlugOkna.get().isAfter(wstrzymanie.get()) ? wedlugOkna : wstrzymanie;
    }

    /**
     * Wstrzymuje eksporty dla NIP-u na podany czas. Nowe wstrzymanie tylko przesuwa termin
     * w przód, więc krótsze nie skraca wcześniejszego.
     */
    public synchronized void wstrzymaj(String nip, Duration naIle) {
        // Keeps the later of the old and new end, so a shorter pause never shortens an existing
        // one.
        wstrzymaneDo.merge(nip, zegar.instant().plus(naIle),
                (poprzednia, nowa) -> poprzednia.isAfter(nowa) ? poprzednia : nowa);
    }

    /** Godzina lokalna {@code chwila} zaokrąglona w górę do pełnej minuty. */
    public static String godzina(Instant chwila) {
        // Adding 59 seconds rounds up to the next full minute. Example: 10:15:01 shows as 10:16,
        // while 10:15:00 stays 10:15.
        return GODZINA.format(chwila.plusSeconds(59));
    }

    private Optional<Instant> wstrzymanie(String nip) {
        // A pause whose end is now or earlier counts as none; the stale entry stays in the map.
        return Optional.ofNullable(wstrzymaneDo.get(nip)).filter(zegar.instant()::isBefore);
    }

    private Deque<Instant> oknoBiezace(String nip) {
        Deque<Instant> okno = eksporty.computeIfAbsent(nip, n -> new ArrayDeque<>());
        Instant granica = zegar.instant().minus(OKNO);
        // Entries are in insertion order, oldest first, so pruning stops at the first one still
        // inside the window; an entry exactly one hour old is dropped.
        while (!okno.isEmpty() && !okno.peekFirst().isAfter(granica)) {
            okno.removeFirst();
        }
        return okno;
    }
}
