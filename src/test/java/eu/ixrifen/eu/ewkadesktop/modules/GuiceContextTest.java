package eu.ixrifen.eu.ewkadesktop.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import com.google.inject.Key;

import eu.ixrifen.eu.ewkadesktop.ProgramDb;

import com.google.common.reflect.ClassPath;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's own Guice context (the three modules EwkaDesktopApplication creates) on a new
 * SQLite database: the settings directory follows user.home, so the database file is created in a
 * temporary home, migrated, and then every bound type is instantiated.
 */
class GuiceContextTest {

    @TempDir
    Path home;

    @Test
    void everyBoundTypeIsCreatedOnANewDatabase() throws Exception {
        // The temporary directory serves as the home, so the database lands in .elfik/db.sqlite
        // there; try-with-resources closes it even when an assertion fails.
        try (ProgramDb db = ProgramDb.bezKontekstu(home)) {
            Injector injector = db.get(Injector.class);
            assertTrue(Files.isRegularFile(home.resolve(".elfik").resolve("db.sqlite")),
                    "database file in the settings directory");

            List<String> failures = new ArrayList<>();
            int created = 0;
            // Failures are collected rather than thrown at once, so one run lists every binding
            // that cannot be created.
            for (Key<?> key : injector.getAllBindings().keySet()) {
                try {
                    injector.getInstance(key);
                    created++;
                } catch (RuntimeException e) {
                    failures.add(key + ": " + e.getMessage());
                }
            }
            assertEquals(List.of(), failures);
            // The lower bound stops a nearly empty context from passing trivially.
            assertTrue(created > 100, "bindings created: " + created);

            // Classes the program creates through the context (controllers loaded by FXML, tools):
            // every @Inject constructor must find what it asks for.
            List<String> unresolved = new ArrayList<>();
            int checked = 0;
            for (ClassPath.ClassInfo info : ClassPath.from(getClass().getClassLoader())
                    .getTopLevelClassesRecursive("eu.ixrifen.eu.ewkadesktop")) {
                Class<?> type = info.load();
                // Abstract classes and classes with no Guice or Jakarta @Inject constructor are
                // skipped.
                if (Modifier.isAbstract(type.getModifiers()) || Arrays.stream(type.getDeclaredConstructors())
                        .noneMatch(c -> c.isAnnotationPresent(com.google.inject.Inject.class)
                                || c.isAnnotationPresent(jakarta.inject.Inject.class))) {
                    continue;
                }
                checked++;
                try {
                    // getBinding checks that the constructor's dependencies resolve without
                    // creating the class.
                    injector.getBinding(type);
                } catch (RuntimeException e) {
                    unresolved.add(type.getName() + ": " + e.getMessage());
                }
            }
            assertEquals(List.of(), unresolved);
            // As above, the lower bound catches a scan that finds almost nothing.
            assertTrue(checked > 50, "classes with an @Inject constructor: " + checked);
        }
    }
}
