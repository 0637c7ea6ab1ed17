package eu.ixrifen.eu.ewkadesktop.modules;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.sqlite.SQLiteDataSource;

/**
 * Dostarcza współdzieloną, ograniczoną (HikariCP) pulę połączeń SQLite.
 *
 * <p>PRAGMA-y (klucze obce, tryb dziennika, synchronous, busy_timeout) konfigurujemy jawnie przez pola
 * data source sqlite-jdbc, stosowane do każdego nowego połączenia fizycznego.</p>
 */
@Singleton
public class SqliteDataSourceProvider implements Provider<DataSource> {

    /** Nazwa puli — pomaga w logach. */
    private static final String POOL_NAME = "ElfikSqlitePool";
    /** Maksymalna liczba równoczesnych połączeń do pliku sqlite. */
    private static final int POOL_SIZE = 3;
    /** Jak długo czekać na wolne połączenie z puli (ms). */
    private static final long CONNECTION_TIMEOUT_MS = 10_000L;
    /** Czas bezczynności połączenia w puli (ms). */
    private static final long IDLE_TIMEOUT_MS = 60_000L;
    /** Maksymalny czas życia połączenia (ms). */
    private static final long MAX_LIFETIME_MS = 30 * 60_000L;
    /** Wykrywanie wycieków — gdy połączenie jest trzymane dłużej niż to (ms). */
    private static final long LEAK_DETECTION_MS = 20_000L;

    /**
     * Raw string values from the module, parsed once at construction; a non-numeric busy_timeout
     * throws NumberFormatException here.
     */
    private final String dbUrl;
    private final boolean foreignKeys;
    private final String journalMode;
    private final String synchronous;
    private final int busyTimeout;

    /**
     * Created lazily; it is volatile, but every access goes through synchronized methods.
     */
    private volatile HikariDataSource pool;

    @Inject
    public SqliteDataSourceProvider(@Named("JDBC.url") String dbUrl,
                                    @Named("JDBC.foreign_keys") String foreignKeys,
                                    @Named("JDBC.journal_mode") String journalMode,
                                    @Named("JDBC.synchronous") String synchronous,
                                    @Named("JDBC.busy_timeout") String busyTimeout) {
        this.dbUrl = dbUrl;
        this.foreignKeys = Boolean.parseBoolean(foreignKeys);
        this.journalMode = journalMode;
        this.synchronous = synchronous;
        this.busyTimeout = Integer.parseInt(busyTimeout);
    }

    /**
     * Rebuilds the pool if it has never been created or has been closed, so after close() the next
     * get() opens a fresh pool.
     */
    @Override
    public synchronized DataSource get() {
        if (pool == null || pool.isClosed()) {
            pool = buildPool();
        }
        return pool;
    }

    /** Zamyka pulę. */
    public synchronized void close() {
        if (pool != null && !pool.isClosed()) {
            pool.close();
        }
    }

    private HikariDataSource buildPool() {
        final SQLiteDataSource sqliteDs = new SQLiteDataSource();
        sqliteDs.setUrl(dbUrl);
        sqliteDs.setEnforceForeignKeys(foreignKeys);
        sqliteDs.setJournalMode(journalMode);
        sqliteDs.setSynchronous(synchronous);
        sqliteDs.setBusyTimeout(busyTimeout);

        final HikariConfig cfg = new HikariConfig();
        cfg.setDataSource(sqliteDs);
        cfg.setPoolName(POOL_NAME);
        cfg.setMaximumPoolSize(POOL_SIZE);
        // Keeps one idle connection open between uses, so the database file stays open while the
        // pool is alive.
        cfg.setMinimumIdle(1);
        cfg.setConnectionTimeout(CONNECTION_TIMEOUT_MS);
        cfg.setIdleTimeout(IDLE_TIMEOUT_MS);
        cfg.setMaxLifetime(MAX_LIFETIME_MS);
        // Logs a warning when a connection is held longer than 20 s; it does not reclaim the
        // connection.
        cfg.setLeakDetectionThreshold(LEAK_DETECTION_MS);
        return new HikariDataSource(cfg);
    }
}
