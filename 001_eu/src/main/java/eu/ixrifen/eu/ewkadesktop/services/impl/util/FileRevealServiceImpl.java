package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.FileRevealService;

import java.awt.Desktop;
import java.io.File;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

/**
 * Cross-platform pokazanie pliku w natywnym menedżerze plików OS-u.
 *
 * <h3>Strategia</h3>
 * <ol>
 *   <li>Próba {@link Desktop#browseFileDirectory(File)}, o ile akcja
 *       {@code Action.BROWSE_FILE_DIR} jest wspierana.</li>
 *   <li>Fallback per-OS:
 *       <ul>
 *         <li>macOS → {@code open -R <file>}</li>
 *         <li>Windows → {@code explorer.exe /select,"<file>"}</li>
 *         <li>Linux i nieznane systemy → {@link Desktop#open(File)} na katalogu nadrzędnym.</li>
 *       </ul></li>
 * </ol>
 *
 * <p>Logi ostrzegawcze zamiast wyjątków — brak wsparcia dla pokazania
 * pliku nie przerywa akcji użytkownika.
 */
@Slf4j
public class FileRevealServiceImpl implements FileRevealService {

    private enum Os { MAC, WINDOWS, LINUX, UNKNOWN }

    @Override
    public void revealInOsFileManager(File file) {
        if (file == null) {
            log.warn("revealInOsFileManager: null file, skip");
            return;
        }
        if (!file.exists()) {
            log.warn("revealInOsFileManager: file does not exist: {}", file.getAbsolutePath());
            return;
        }

        // 1. Standard Desktop API.
        if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
            try {
                Desktop.getDesktop().browseFileDirectory(file);
                return;
            } catch (Exception e) {
                log.warn("Desktop.browseFileDirectory failed for {}: {} — falling back to OS-specific commands",
                        file.getAbsolutePath(), e.getMessage());
                // Continue to platform fallback.
            }
        }

        // 2. Per-OS fallback.
        Os os = detectOs();
        try {
            switch (os) {
                case MAC -> revealMac(file);
                case WINDOWS -> revealWindows(file);
                // This path can only open the parent directory, so the file itself is not
                // selected.
                case LINUX, UNKNOWN -> revealFallback(file);
            }
        } catch (Exception e) {
            // Log, but don't propagate.
            log.warn("revealInOsFileManager fallback failed for {} (os={}): {}",
                    file.getAbsolutePath(), os, e.getMessage());
        }
    }

    private void revealMac(File file) throws Exception {
        new ProcessBuilder("open", "-R", file.getAbsolutePath()).start();
    }

    private void revealWindows(File file) throws Exception {
        // The path is quoted so that paths with spaces work.
        new ProcessBuilder("cmd.exe", "/c", "explorer.exe /select,\"" + file.getAbsolutePath() + "\"")
                .start();
    }

    private void revealFallback(File file) throws Exception {
        File parent = file.getParentFile();
        // A relative single-name path has no parent, so nothing can be opened.
        if (parent == null) {
            log.warn("revealFallback: no parent dir for {}", file.getAbsolutePath());
            return;
        }
        if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(parent);
        } else {
            log.warn("revealFallback: java.awt.Desktop not supported on this platform — cannot reveal {}",
                    file.getAbsolutePath());
        }
    }

    private Os detectOs() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Mac is checked before Windows because "darwin" contains "win".
        if (name.contains("mac") || name.contains("darwin")) return Os.MAC;
        if (name.contains("win")) return Os.WINDOWS;
        if (name.contains("nux") || name.contains("nix") || name.contains("bsd")) return Os.LINUX;
        return Os.UNKNOWN;
    }
}
