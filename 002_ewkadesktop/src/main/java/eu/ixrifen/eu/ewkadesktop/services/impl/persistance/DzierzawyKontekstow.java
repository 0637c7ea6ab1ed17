package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

/**
 * Synchronizacja operacji na kontekstach między serwerem MCP a oknem desktopowym.
 *
 * <p><b>Dzierżawa</b> — otwierana na czas operacji na kontekście; nie da się jej wziąć
 * na kontekst, który jest właśnie usuwany.</p>
 *
 * <p><b>Znacznik usuwania</b> — stawiany na czas usuwania kontekstu; usuwanie czeka,
 * aż wszystkie otwarte dzierżawy się zamkną.</p>
 */
@Singleton
@Slf4j
public class DzierzawyKontekstow {

    private final ReentrantLock monitor = new ReentrantLock();
    private final Condition zmiana = monitor.newCondition();
    /**
     * Entries are keyed by normalized NIP, so differently formatted forms of one NIP share a
     * single state. All access goes through the monitor lock.
     */
    private final Map<String, Stan> stany = new HashMap<>();

    /** Stan kontekstu — wpis żyje, dopóki coś go trzyma: dzierżawa albo znacznik usuwania. */
    private static final class Stan {
        private int dzierzawy;
        private boolean usuwany;
    }

    /** Kontekst jest w tej chwili usuwany — nowa operacja na nim nie ma sensu. */
    public static class KontekstUsuwanyException extends RuntimeException {
        public KontekstUsuwanyException(String nip) {
            super("Kontekst " + nip + " jest właśnie usuwany.");
        }
    }

    /** Operacje na kontekście nie skończyły się w zadanym limicie czasu. */
    public static class TrwajaOperacjeException extends RuntimeException {
        public TrwajaOperacjeException(String nip) {
            super("Serwer MCP wykonuje operację w kontekście " + nip + ". Spróbuj usunąć kontekst ponownie za chwilę.");
        }
    }

    /** Zamykalna dzierżawa — {@code close} sygnalizuje, gdyby ktoś czekał na drenaż. */
    public final class Dzierzawa implements AutoCloseable {
        private final String nip;
        private final AtomicBoolean zamknieta = new AtomicBoolean();

        private Dzierzawa(String nip) {
            this.nip = nip;
        }

        public String nip() {
            return nip;
        }

        @Override
        public void close() {
            // The flag makes close idempotent, so the counter is decremented at most once per
            // lease.
            if (!zamknieta.compareAndSet(false, true)) {
                return; // podwójne close danej instancji — nie psuje liczników
            }
            monitor.lock();
            try {
                Stan s = stany.get(nip);
                if (s != null) {
                    s.dzierzawy--;
                    sprzataj(nip, s);
                }
                // budzi czekających na zamknięcie dzierżaw
                zmiana.signalAll();
            } finally {
                monitor.unlock();
            }
        }
    }

    /** Zamykalny uchwyt znacznika usuwania — {@code close} zdejmuje znacznik. */
    public final class UsuwanieKontekstu implements AutoCloseable {
        private final String nip;
        private final AtomicBoolean zamkniete = new AtomicBoolean();

        private UsuwanieKontekstu(String nip) {
            this.nip = nip;
        }

        @Override
        public void close() {
            if (zamkniete.compareAndSet(false, true)) {
                zdejmijZnacznik(nip);
            }
        }
    }

    /** Otwiera dzierżawę kontekstu; rzuca {@link KontekstUsuwanyException}, gdy kontekst jest usuwany. */
    public Dzierzawa dzierzawa(String nip) {
        // Normalizing the key keeps leases and the deletion marker on one entry however the NIP is
        // written.
        String klucz = TaxIdValidator.normalize(nip);
        monitor.lock();
        try {
            Stan s = stany.computeIfAbsent(klucz, k -> new Stan());
            if (s.usuwany) {
                throw new KontekstUsuwanyException(klucz);
            }
            s.dzierzawy++;
            return new Dzierzawa(klucz);
        } finally {
            monitor.unlock();
        }
    }

    /** Czy kontekst ma postawiony znacznik usuwania. */
    public boolean usuwany(String nip) {
        monitor.lock();
        try {
            Stan s = stany.get(TaxIdValidator.normalize(nip));
            return s != null && s.usuwany;
        } finally {
            monitor.unlock();
        }
    }

    /** Liczba otwartych dzierżaw kontekstu. */
    public int liczbaDzierzaw(String nip) {
        monitor.lock();
        try {
            Stan s = stany.get(TaxIdValidator.normalize(nip));
            return s == null ? 0 : s.dzierzawy;
        } finally {
            monitor.unlock();
        }
    }

    /**
     * Stawia znacznik usuwania i czeka najwyżej {@code limit}, aż wszystkie dzierżawy się zamkną.
     *
     * <p>Po przekroczeniu limitu albo przerwaniu oczekiwania znacznik jest zdejmowany, a wyjątek
     * leci dalej. Po sukcesie znacznik zdejmuje dopiero {@code close} zwróconego uchwytu.</p>
     */
    public UsuwanieKontekstu zacznijUsuwanie(String nip, Duration limit) throws InterruptedException {
        String klucz = TaxIdValidator.normalize(nip);
        monitor.lock();
        try {
            Stan s = stany.computeIfAbsent(klucz, k -> new Stan());
            if (s.usuwany) {
                // A second deletion of the same context fails immediately instead of waiting.
                throw new KontekstUsuwanyException(klucz); // znacznik nie jest współdzielony
            }
            s.usuwany = true;
            // Wakes threads in czekajNaZnacznik.
            zmiana.signalAll(); // budzi czekających na znacznik
            long pozostalo = limit.toNanos();
            try {
                while (s.dzierzawy > 0) {
                    if (pozostalo <= 0) {
                        log.warn("Usuwanie kontekstu {}: po {} s trwają operacje (otwarte dzierżawy: {})", klucz, limit.toSeconds(), s.dzierzawy);
                        throw new TrwajaOperacjeException(klucz);
                    }
                    // awaitNanos returns the time left, so spurious wakeups and signals from other
                    // contexts do not extend the total limit.
                    pozostalo = zmiana.awaitNanos(pozostalo);
                }
            } catch (InterruptedException | RuntimeException e) {
                // This runs for both interrupt and timeout, so leases can be taken again and an
                // entry with no leases is removed.
                s.usuwany = false; // usuwanie przerwane — znacznik spada
                sprzataj(klucz, s);
                zmiana.signalAll();
                throw e;
            }
            return new UsuwanieKontekstu(klucz);
        } finally {
            monitor.unlock();
        }
    }

    /**
     * Czeka najwyżej {@code limit}, aż kontekst dostanie znacznik usuwania.
     *
     * @return {@code true}, gdy znacznik jest postawiony, {@code false} po upływie limitu
     */
    public boolean czekajNaZnacznik(String nip, Duration limit) throws InterruptedException {
        String klucz = TaxIdValidator.normalize(nip);
        long pozostalo = limit.toNanos();
        monitor.lock();
        try {
            // usuwany locks the monitor again; this works because ReentrantLock is reentrant, and
            // the wait releases every hold count.
            while (!usuwany(klucz)) {
                if (pozostalo <= 0) {
                    return false;
                }
                pozostalo = zmiana.awaitNanos(pozostalo);
            }
            return true;
        } finally {
            monitor.unlock();
        }
    }

    private void zdejmijZnacznik(String klucz) {
        monitor.lock();
        try {
            Stan s = stany.get(klucz);
            if (s != null) {
                s.usuwany = false;
                sprzataj(klucz, s);
            }
            zmiana.signalAll(); // budzi czekających
        } finally {
            monitor.unlock();
        }
    }

    private void sprzataj(String klucz, Stan s) {
        // An entry is removed only when it has no leases and no marker, so the map does not grow
        // with contexts that are no longer in use.
        if (!s.usuwany && s.dzierzawy <= 0) {
            stany.remove(klucz);
        }
    }
}
