/*
 * Checks that the log package contains each log file from the logs folder under the settings path.
 * user.home is pointed at a temporary directory first and restored in finally, even when an
 * assertion fails, because the property is shared by the whole JVM.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The debug package holds the log files of the settings directory. */
class LogManagerServiceImplTest {

    @TempDir
    Path home;

    @Test
    void packsTheLogsOfTheSettingsDirectory() throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            LogManagerServiceImpl service = new LogManagerServiceImpl();
            File zip = home.resolve("debug.zip").toFile();
            // Before the logs folder exists, packing must throw IllegalStateException.
            assertThrows(IllegalStateException.class, () -> service.packLogsToZip(zip, m -> { }));

            Path logs = Path.of(SettingsService.getSettingsPath(), LogManagerServiceImpl.LOGS_SUBDIR);
            Files.createDirectories(logs);
            Files.writeString(logs.resolve("app.log"), "dzisiaj", StandardCharsets.UTF_8);
            // Two log files with differently shaped names; both must appear in the archive under
            // their own names.
            Files.writeString(logs.resolve("app.2026-12-11.log"), "wczoraj", StandardCharsets.UTF_8);

            List<String> progress = new ArrayList<>();
            service.packLogsToZip(zip, progress::add);

            Map<String, String> entries = new TreeMap<>();
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
                // Reads every entry to its end and keys its text by entry name.
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            assertEquals("dzisiaj", entries.get("app.log"));
            assertEquals("wczoraj", entries.get("app.2026-12-11.log"));
            assertFalse(progress.isEmpty());
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
