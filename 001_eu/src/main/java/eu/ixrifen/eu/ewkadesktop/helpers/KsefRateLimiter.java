/*
 * Throttles calls so that no more than a set number pass within any sliding second, minute and
 * hour. Each granted call stores its clock reading in a shared deque. Before a call is granted,
 * entries older than an hour are dropped and each window counts the entries inside it. If a window
 * is full, the caller sleeps until that window's oldest entry falls out, then everything is
 * checked again. The factory methods supply fixed limit triples with the system clock, while the
 * constructor accepts any Zegar, for example a fake one.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import lombok.extern.slf4j.Slf4j;

/**
 * Ogranicznik tempa żądań wysyłanych do KSeF, pilnujący jednocześnie limitów w oknie sekundowym,
 * minutowym i godzinowym.
 */
@Slf4j
public class KsefRateLimiter {

    private final int naSekunde;
    private final int naMinute;
    private final int naGodzine;
    /** Znaczniki czasu (ms) wszystkich przepuszczonych żądań w ciągu ostatniej godziny. */
    private final Deque<Long> znacznikiMs = new ArrayDeque<>();
    private final Zegar zegar;

    /**
     * The arguments in every factory are the per-second, per-minute and per-hour limits, in that
     * order.
     */
    public static KsefRateLimiter dlaWysylkiFaktur() {
        return new KsefRateLimiter(8, 25, 150, ZEGAR_SYSTEMOWY);
    }

    public static KsefRateLimiter dlaStatusuFaktur() {
        return new KsefRateLimiter(25, 100, 1000, ZEGAR_SYSTEMOWY);
    }

    public static KsefRateLimiter dlaOtwieraniaSesjiWsadowej() {
        return new KsefRateLimiter(8, 15, 50, ZEGAR_SYSTEMOWY);
    }

    public static KsefRateLimiter dlaListyFakturSesji() {
        return new KsefRateLimiter(8, 15, 150, ZEGAR_SYSTEMOWY);
    }

    public static KsefRateLimiter dlaOtwieraniaSesji() {
        return new KsefRateLimiter(8, 25, 100, ZEGAR_SYSTEMOWY);
    }

    /**
     * Limits are not checked. A limit of zero or less never lets a call through, because its
     * window always reports a full-length wait.
     */
    public KsefRateLimiter(int naSekunde, int naMinute, int naGodzine, Zegar zegar) {
        this.naSekunde = naSekunde;
        this.naMinute = naMinute;
        this.naGodzine = naGodzine;
        this.zegar = zegar;
    }

    /** Blokuje do chwili, gdy kolejne żądanie mieści się we wszystkich oknach limitu. */
    public synchronized void przepustka() throws InterruptedException {
        Duration czekanie;
        // The loop re-checks after each sleep because waiting out one window can leave a longer
        // window still full.
        while (!(czekanie = ileCzekac()).isZero()) {
            log.debug("Limit tempa KSeF — czekam {} ms przed kolejnym żądaniem",
                    czekanie.toMillis());
            // Sleeping inside the synchronized method keeps the monitor, so other callers of this
            // instance queue behind the sleeper.
            zegar.spij(czekanie);
        }
        // The timestamp is taken after the wait, so the granted call counts in all three windows
        // from the moment it passes.
        znacznikiMs.addLast(zegar.terazMs());
    }

    /** Liczba żądań niewykorzystanych jeszcze w bieżącej godzinie. */
    public synchronized int pozostaloWGodzinie() {
        // Pruning first makes the deque size equal the number of calls in the last hour.
        przytnij(zegar.terazMs());
        return Math.max(0, naGodzine - znacznikiMs.size());
    }

    private void przytnij(long teraz) {
        // The deque is oldest-first because entries are only appended with a monotonic clock, so
        // pruning can stop at the first recent entry.
        while (!znacznikiMs.isEmpty() && teraz - znacznikiMs.peekFirst() >= 3_600_000) {
            znacznikiMs.removeFirst();
        }
    }

    /**
     * Windows are checked from shortest to longest, and the first non-zero wait is returned.
     */
    private Duration ileCzekac() {
        long teraz = zegar.terazMs();
        przytnij(teraz);
        Duration sekundowe = czekanieDlaOkna(teraz, 1_000, naSekunde);
        if (!sekundowe.isZero()) {
            return sekundowe;
        }
        Duration minutowe = czekanieDlaOkna(teraz, 60_000, naMinute);
        if (!minutowe.isZero()) {
            return minutowe;
        }
        return czekanieDlaOkna(teraz, 3_600_000, naGodzine);
    }

    private Duration czekanieDlaOkna(long teraz, long dlugoscOknaMs, int limit) {
        long wOknie = znacznikiMs.stream().filter(t -> teraz - t < dlugoscOknaMs).count();
        if (wOknie < limit) {
            return Duration.ZERO;
        }
        // Because the deque is ordered, the first entry inside the window is also the oldest one.
        long najstarszyWOknie = znacznikiMs.stream().filter(t -> teraz - t < dlugoscOknaMs).findFirst().orElse(teraz);
        // For example, with a 1000 ms window whose oldest entry is 300 ms old, the wait is 700 ms.
        // The floor of 1 ms keeps a full window from ever reporting zero.
        return Duration.ofMillis(Math.max(1, dlugoscOknaMs - (teraz - najstarszyWOknie)));
    }

    /** Źródło czasu i uśpienia; domyślnie systemowe. */
    public interface Zegar {
        long terazMs();
        void spij(Duration czas) throws InterruptedException;
    }

    public static final Zegar ZEGAR_SYSTEMOWY = new Zegar() {
        @Override
        public long terazMs() {
            // nanoTime is monotonic but has no fixed origin, so only differences between readings
            // have meaning.
            return System.nanoTime() / 1_000_000;
        }

        @Override
        public void spij(Duration ile) throws InterruptedException {
            Thread.sleep(ile.toMillis());
        }
    };
}
