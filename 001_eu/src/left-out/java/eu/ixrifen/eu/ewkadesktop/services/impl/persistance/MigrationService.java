/*
 * Applies Flyway schema migrations to the injected DataSource using SQLite scripts from the
 * classpath, and stops with an exception if any step fails.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.Migration;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;

@Slf4j
public class MigrationService implements Migration {

    @Inject
    private DataSource dataSource;

    @Override
    public void migrate() {
        log.info("Starting migration using Flyway");
        // The scripts are loaded from the classpath, so they must be packaged with the application
        // under this path.
        String migrationLocation = "classpath:changelog/sqlite/migrations";
        try {
            Flyway flyway = Flyway.configure()
                    .dataSource(dataSource)
                    .locations(migrationLocation)
                    .baselineOnMigrate(true) // Ważne przy pierwszym wdrożeniu na istniejącej bazie
                    .load();

            flyway.migrate();

        } catch (Exception e) {
            // The failure is logged and rethrown unchecked, so the caller sees an exception
            // instead of a normal return. The "finished" log line is reached only on success.
            log.error("Migration failed", e);
            throw new RuntimeException("Database migration failed", e);
        }
        log.info("Migration finished");
    }
}
