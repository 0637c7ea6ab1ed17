package eu.ixrifen.eu.ewkadesktop.exceptions;

import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefPominietyDokument;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Set;

import lombok.Getter;

/**
 * Import z KSeF zatrzymał się przed końcem zakresu. Niesie liczbę zapisanych
 * faktur i punkt, od którego można wznowić pobieranie.
 *
 * <p>Liczba zapisanych faktur może wynosić zero — sprawdź {@link #getImportedCount()}.
 */
@Getter
public class KsefImportIncompleteException extends KsefException {

    /** Ile faktur import zdążył zapisać przed przerwaniem. */
    private final int importedCount;

    /** Od kiedy szukać przy kolejnej próbie. */
    private final OffsetDateTime resumeFrom;

    /** Numery KSeF faktur, które zdążyły się zapisać przed przerwaniem. */
    private final Set<String> zapisaneNumery;

    /** Dokumenty pominięte podczas importu. */
    private final List<KsefPominietyDokument> pominiete;

    /**
     * Delegates with no cause, so getCause() stays null and both collections come out empty.
     */
    public KsefImportIncompleteException(String message, int importedCount, OffsetDateTime resumeFrom) {
        this(message, importedCount, resumeFrom, null);
    }

    public KsefImportIncompleteException(String message,
                                         int importedCount,
                                         OffsetDateTime resumeFrom,
                                         Throwable cause) {
        // Empty Set.of() and List.of() stand in for the saved numbers and skipped documents, so
        // the getters never return null.
        this(message, importedCount, resumeFrom, cause, Set.of(), List.of());
    }

    public KsefImportIncompleteException(String message,
                                         int importedCount,
                                         OffsetDateTime resumeFrom,
                                         Throwable cause,
                                         Set<String> zapisaneNumery,
                                         List<KsefPominietyDokument> pominiete) {
        // The cause is attached afterwards with initCause, which may only happen once, so it is
        // called only when a cause is actually given.
        super(message);
        // przyczyna jest opcjonalna, więc ustawiana tylko gdy podana
        if (cause != null) {
            initCause(cause);
        }
        this.importedCount = importedCount;
        this.resumeFrom = resumeFrom;
        // Defensive immutable copies; Set.copyOf and List.copyOf throw NullPointerException on a
        // null collection or a null element, so callers must pass empty ones.
        this.zapisaneNumery = Set.copyOf(zapisaneNumery);
        this.pominiete = List.copyOf(pominiete);
    }
}
