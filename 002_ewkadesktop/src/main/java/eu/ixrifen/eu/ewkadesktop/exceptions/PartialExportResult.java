/*
 * Holds the outcome of a batch export in which some items were skipped: the format, the count of
 * items that succeeded, the skipped items and the warnings.
 */
package eu.ixrifen.eu.ewkadesktop.exceptions;

import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;

import java.util.List;
import java.util.Objects;

/**
 * Skutek zbiorczego eksportu, w którym część pozycji pominięto.
 */
public record PartialExportResult(ExportFormat format,
                                  int succeeded,
                                  List<String> skipped,
                                  List<String> warnings) {

    public PartialExportResult {
        Objects.requireNonNull(format, "format nie może być null");
        // List.copyOf rejects a null list or null elements, and the stored lists are unmodifiable,
        // so later changes to the caller's lists do not reach the record.
        skipped = List.copyOf(skipped);
        warnings = List.copyOf(warnings);
    }

    /**
     * Wariant bez uwag.
     */
    public PartialExportResult(ExportFormat format, int succeeded, List<String> skipped) {
        this(format, succeeded, skipped, List.of());
    }
}
