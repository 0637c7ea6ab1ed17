package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

/**
 * Rejestr asynchronicznych zadań MCP obsługujących długie operacje. Narzędzie uruchamia pracę
 * w osobnym wątku demona i od razu zwraca stan zadania, który można potem odpytać po jego id.
 *
 * <p>Zadanie pamięta ostatni zgłoszony etap, końcowy stan i gotowy wynik narzędzia.
 * Historia trzyma ostatnie {@value #REMEMBERED} zadań.
 */
@Slf4j
@Singleton
public class McpKsefJobs {

    /** Ile ostatnich zadań pamięta serwer; po przekroczeniu najstarsze się wyrzuca. */
    static final int REMEMBERED = 20;

    private final Clock clock;
    /**
     * Insertion order lets the oldest job be evicted first; all access goes through synchronized
     * methods of this registry.
     */
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final AtomicInteger sequence = new AtomicInteger();

    @Inject
    public McpKsefJobs() {
        this(Clock.systemDefaultZone());
    }

    McpKsefJobs(Clock clock) {
        this.clock = clock;
    }

    /** Uruchamia zadanie w osobnym wątku demona i zwraca jego stan (stan startowy „trwa”). */
    public synchronized JobInfo start(String kind, String kontekstNip, Function<Consumer<String>, Object> work) {
        // Ids are unique per process: e.g. kind "wysylka" gives "wysylka-1", "wysylka-2"; the
        // counter is never reset.
        String id = kind + "-" + sequence.incrementAndGet();
        Job job = new Job(id, kind, kontekstNip, LocalDateTime.now(clock));
        // The daemon thread does not keep the JVM alive, so an unfinished job is dropped at
        // shutdown.
        Thread thread = new Thread(() -> run(job, work), "mcp-ksef-" + id);
        thread.setDaemon(true);
        thread.start();
        // The thread may already be running before the put, but run only touches the Job object,
        // never the map, so the order is harmless.
        jobs.put(id, job);
        // Evicts by insertion order; a still-running job can be evicted too, and then find reports
        // it as unknown while it keeps working.
        while (jobs.size() > REMEMBERED) {
            jobs.remove(jobs.keySet().iterator().next());
        }
        return job.info();
    }

    /** Stan zadania; błąd dla nieznanego id (np. starego, już usuniętego z historii). */
    public synchronized JobInfo find(String id) {
        Job job = jobs.get(id);
        if (job == null) {
            throw new McpToolException("Nie ma zadania " + id
                    + " (program pamięta ostatnie zadania do zamknięcia).");
        }
        return job.info();
    }

    /** Stany zadań danego rodzaju, od najnowszego. */
    public synchronized List<JobInfo> recent(String kind) {
        List<JobInfo> result = new ArrayList<>();
        // Inserting at index 0 reverses insertion order, so the newest job comes first.
        jobs.values().stream().filter(j -> j.kind.equals(kind)).forEach(j -> result.add(0, j.info()));
        return result;
    }

    LocalDateTime now() {
        return LocalDateTime.now(clock);
    }

    private void run(Job job, Function<Consumer<String>, Object> work) {
        try {
            // Each stage report takes the registry lock, so polling sees the latest stage without
            // a data race.
            Object result = work.apply(stage -> update(job, stage));
            finish(job, "zakonczone", result, null);
        } catch (McpJobIncompleteException e) {
            // zadanie nie dotarło do końca, ale ma częściowy wynik
            finish(job, "niekompletne", e.result(), e.getMessage());
        } catch (RuntimeException | Error e) {
            log.warn("MCP: zadanie {} zakończone błędem", job.id, e);
            // Exceptions without a message still give the agent a readable reason via the class
            // name.
            finish(job, "blad", null, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    private synchronized void update(Job job, String stage) {
        job.stage = stage;
    }

    /**
     * Synchronized so that info() never sees a half-written final state.
     */
    private synchronized void finish(Job job, String state, Object result, String message) {
        job.state = state;
        job.result = result;
        job.message = message;
        job.finished = LocalDateTime.now(clock);
    }

    /** Stan zadania pokazywany agentowi przy odpytywaniu. */
    public record JobInfo(String idZadania, String rodzaj, String kontekst, String stan, String etap,
            LocalDateTime rozpoczeto, LocalDateTime zakonczono, Object wynik, String komunikat) {}

    /** Wyjątek sygnalizujący, że zadanie skończyło się niekompletnie, ale ma częściowy wynik. */
    public static class McpJobIncompleteException extends RuntimeException {
        /**
         * Transient because the partial result need not be serializable.
         */
        private final transient Object result;

        public McpJobIncompleteException(String message, Object result) {
            super(message);
            this.result = result;
        }

        public Object result() {
            return result;
        }
    }

    /**
     * Mutable fields are written and read only under the McpKsefJobs lock.
     */
    private static final class Job {
        private final String id;
        private final String kind;
        private final String kontekstNip;
        private final LocalDateTime started;
        /**
         * Initial state; finish replaces it with "zakonczone", "niekompletne" or "blad".
         */
        private String state = "trwa";
        private String stage;
        private Object result;
        private String message;
        private LocalDateTime finished;

        private Job(String id, String kind, String kontekstNip, LocalDateTime started) {
            this.id = id;
            this.kind = kind;
            this.kontekstNip = kontekstNip;
            this.started = started;
        }

        private JobInfo info() {
            return new JobInfo(id, kind, kontekstNip, state, stage, started, finished, result, message);
        }
    }
}
