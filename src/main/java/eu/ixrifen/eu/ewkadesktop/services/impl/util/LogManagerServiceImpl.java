/*
 * Gathers the program's log files and writes them into a single zip. Candidates come from the logs
 * folder under the settings directory and from logback file appenders' files, plus sibling files
 * sharing their name prefix. A LinkedHashSet of normalised absolute paths drops repeats and keeps
 * discovery order. packLogsToZip then streams each file into its own entry, skipping the target
 * zip itself and renaming clashing names, and reports progress as text through the supplied
 * consumer.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.LogManagerService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.LoggerFactory;

/**
 * Pakuje logi programu do jednego pliku zip (paczka debugowania). Logi to pliki z katalogu
 * {@code <settings>/logs} oraz pliki, do których piszą appendery plikowe logbacka (razem z ich
 * zrotowanymi kopiami w tym samym katalogu).
 */
@Slf4j
public class LogManagerServiceImpl implements LogManagerService {

    /** Podkatalog logów w katalogu ustawień. */
    static final String LOGS_SUBDIR = "logs";

    @Override
    public void packLogsToZip(File targetZipFile, Consumer<String> progressConsumer) throws Exception {
        // progressConsumer must not be null; it is called before any work starts.
        progressConsumer.accept("Wyszukiwanie plików logów...");
        List<Path> files = findLogFiles();
        // When nothing is found no zip file is created, since the output stream is only opened
        // below.
        if (files.isEmpty()) {
            throw new IllegalStateException("Nie znaleziono plików logów do spakowania.");
        }
        // Made absolute and normalised because the candidates are stored that way, so the
        // self-exclusion check below is an exact path comparison.
        Path target = targetZipFile.toPath().toAbsolutePath().normalize();
        // Entry names used so far; its final size is the reported count, so a skipped target is
        // not counted, although i still advances for it in the progress numbering.
        Set<String> names = new LinkedHashSet<>();
        try (OutputStream out = Files.newOutputStream(target);
             ZipOutputStream zip = new ZipOutputStream(out)) {
            int i = 0;
            for (Path file : files) {
                i++;
                // The target zip may sit in a log directory; it must not pack itself.
                if (file.toAbsolutePath().normalize().equals(target)) {
                    continue;
                }
                progressConsumer.accept(String.format("Pakowanie %d/%d: %s", i, files.size(), file.getFileName()));
                // Entries carry only the file name, so logs from different folders can share a
                // name; uniqueName prefixes the later ones.
                String name = uniqueName(names, file.getFileName().toString());
                zip.putNextEntry(new ZipEntry(name));
                try {
                    // A log being written to is copied as far as it is at this moment.
                    Files.copy(file, zip);
                } catch (IOException e) {
                    // The failure is only logged and the entry is still closed below, so it stays
                    // in the zip with whatever was written and the remaining logs are still
                    // packed.
                    log.warn("Nie udało się spakować pliku logu {}: {}", file, e.getMessage());
                }
                zip.closeEntry();
            }
        }
        progressConsumer.accept("Spakowano " + names.size() + " plików logów.");
        log.info("Paczka debugowania zapisana: {} ({} plików)", target, names.size());
    }

    /** Pliki logów: katalog logów programu i pliki appenderów logbacka (z kopiami po rotacji). */
    List<Path> findLogFiles() throws IOException {
        Set<Path> result = new LinkedHashSet<>();
        // getSettingsPath creates the settings folder if absent, but the logs subfolder is only
        // read; addRegularFiles returns quietly when it does not exist.
        Path logsDir = Paths.get(SettingsService.getSettingsPath(), LOGS_SUBDIR);
        addRegularFiles(logsDir, null, result);
        for (Path active : appenderFiles()) {
            Path dir = active.toAbsolutePath().getParent();
            String base = active.getFileName().toString();
            // The prefix is the name before its last dot: for app.log it is "app", so copies such
            // as app.1.log or app.log.gz in that folder are picked up. A name with no dot, or only
            // a leading dot, is used whole.
            int dot = base.lastIndexOf('.');
            String prefix = dot > 0 ? base.substring(0, dot) : base;
            // Added ahead of the folder scan so the active file precedes its rotated copies in the
            // set's order; the scan finds it again, but the set ignores the repeat.
            if (Files.isRegularFile(active)) {
                result.add(active.toAbsolutePath().normalize());
            }
            addRegularFiles(dir, prefix, result);
        }
        return new ArrayList<>(result);
    }

    private static void addRegularFiles(Path dir, String prefix, Set<Path> result) throws IOException {
        if (dir == null || !Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> list = Files.list(dir)) {
            // Only regular files directly in the folder are taken; sorting by path keeps the order
            // within one folder stable.
            list.filter(Files::isRegularFile)
                    .filter(p -> prefix == null || p.getFileName().toString().startsWith(prefix))
                    .sorted()
                    .forEach(p -> result.add(p.toAbsolutePath().normalize()));
        }
    }

    /** Pliki, do których piszą appendery plikowe skonfigurowanego logbacka. */
    private static List<Path> appenderFiles() {
        List<Path> files = new ArrayList<>();
        // When SLF4J is not bound to logback no appender files are known, and only the logs folder
        // is packed.
        if (!(LoggerFactory.getILoggerFactory() instanceof LoggerContext context)) {
            return files;
        }
        for (Logger logger : context.getLoggerList()) {
            // Only appenders attached directly to each logger are seen; rolling file appenders are
            // FileAppender subclasses and match too, and one with no file set is skipped. An
            // appender shared by several loggers appears repeatedly here and is deduplicated by
            // the caller's set.
            for (Iterator<Appender<ch.qos.logback.classic.spi.ILoggingEvent>> it = logger.iteratorForAppenders(); it.hasNext(); ) {
                if (it.next() instanceof FileAppender<?> fileAppender && fileAppender.getFile() != null) {
                    files.add(Paths.get(fileAppender.getFile()));
                }
            }
        }
        return files;
    }

    private static String uniqueName(Set<String> names, String name) {
        String candidate = name;
        // Adds the name itself or, on a clash, numbered forms: a second app.log becomes 2_app.log,
        // and a third tries app.log and 2_app.log before settling on 3_app.log.
        for (int n = 2; !names.add(candidate); n++) {
            candidate = n + "_" + name;
        }
        return candidate;
    }
}
