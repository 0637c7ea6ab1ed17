package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.UserManualService;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javafx.application.HostServices;

import lombok.extern.slf4j.Slf4j;

/**
 * Default implementation of {@link UserManualService}.
 *
 * <p>The PDF is packaged as a classpath resource under
 * {@code eu/ixrifen/eu/ewkadesktop/doc/}. It's extracted to a stable location
 * on disk on every call (overwrites any previous copy) so that
 * the OS's default PDF viewer can read it by file URL. {@link HostServices}
 * is tried first; {@link Desktop} is the fallback.</p>
 */
@Slf4j
public class UserManualServiceImpl implements UserManualService {

    private static final String TARGET_FILENAME  = "ELFIK_instrukcja_uzytkownika.pdf";
    private static final String RESOURCE_PATH    = "eu/ixrifen/eu/ewkadesktop/doc/" + TARGET_FILENAME;
    private static final String TARGET_SUBDIR    = "docs";

    @Override
    public void openUserManual(HostServices hostServices) throws Exception {
        // Extracts on every call, so an updated bundled PDF replaces any stale copy before it is
        // opened.
        Path target = extractToDisk();
        File  file  = target.toFile();

        // Prefer JavaFX HostServices, fall back to java.awt.Desktop.
        if (hostServices != null) {
            try {
                hostServices.showDocument(file.toURI().toString());
                return;
            } catch (RuntimeException e) {
                log.warn("HostServices.showDocument zawiodło, próbuję java.awt.Desktop", e);
            }
        }

        // Desktop is unavailable in headless environments and on some platforms, and OPEN may be
        // unsupported even when Desktop exists.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file);
            return;
        }

        throw new IOException("Brak dostępnego mechanizmu otwierania plików PDF w tym systemie");
    }

    /**
     * Copies the bundled PDF to {@code <settings>/docs/ELFIK_instrukcja_uzytkownika.pdf}
     * and returns the resolved path. Overwrites any existing copy.
     */
    private Path extractToDisk() throws IOException {
        // The file lives under the settings directory, in a fixed subfolder with a fixed name.
        // Later calls overwrite the same path rather than creating new files.
        Path targetDir = Paths.get(SettingsService.getSettingsPath(), TARGET_SUBDIR);
        Files.createDirectories(targetDir);
        Path target = targetDir.resolve(TARGET_FILENAME);

        try (InputStream in = getClass().getClassLoader().getResourceAsStream(RESOURCE_PATH)) {
            if (in == null) {
                throw new IOException("Nie znaleziono zasobu instrukcji użytkownika: " + RESOURCE_PATH);
            }
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        log.info("Instrukcja użytkownika wypakowana do {}", target);
        return target;
    }
}
