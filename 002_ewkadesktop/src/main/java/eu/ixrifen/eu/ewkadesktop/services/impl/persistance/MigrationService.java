/*
 * Applies the SQLite schema migrations from the classpath to the injected DataSource using Flyway.
 * The static flyway factory holds the shared configuration, with baselineOnMigrate, so that an
 * existing schema without Flyway history is baselined instead of rejected. Any failure is logged
 * and rethrown as RuntimeException.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.Migration;

import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;

@Slf4j
public class MigrationService implements Migration {

    public static final String MIGRACJE = "classpath:changelog/sqlite/migrations";

    /**
     * Field injection means dataSource is set only after construction by Guice, so migrate must
     * not be called on an instance built with new.
     */
    @Inject
    private DataSource dataSource;

    @Override
    public void migrate() {
        log.info("Starting migration using Flyway");
        try {
            flyway(dataSource, List.of(MIGRACJE)).migrate();
        } catch (Exception e) {
            log.error("Migration failed", e);
            throw new RuntimeException("Database migration failed", e);
        }
        log.info("Migration finished");
    }

    /**
     * The data source and locations are parameters, so other code can build a Flyway with the same
     * settings for any database.
     */
    public static Flyway flyway(DataSource zrodlo, List<String> lokalizacje) {
        return Flyway.configure()
            .dataSource(zrodlo)
            .locations(lokalizacje.toArray(String[]::new))
            .baselineOnMigrate(true)
            .load();
    }
}
