/*
 * Collects the per-item send results with a session reference and a mode, and counts the items by
 * state.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

import java.util.List;

public record KsefBatchSendResult(String sessionReference, Tryb tryb, List<KsefBatchSendItemResult> items) {

    public enum Tryb {

        SESJA_INTERAKTYWNA,

        SESJA_WSADOWA
    }

    /**
     * Sets the mode to SESJA_INTERAKTYWNA by default.
     */
    public KsefBatchSendResult(String sessionReference, List<KsefBatchSendItemResult> items) {
        this(sessionReference, Tryb.SESJA_INTERAKTYWNA, items);
    }

    public long successCount() {
        return this.items.stream().filter(KsefBatchSendItemResult::success).count();
    }

    public long pendingCount() {
        return this.items.stream().filter(KsefBatchSendItemResult::pending).count();
    }

    public long retryableCount() {
        return this.items.stream().filter(KsefBatchSendItemResult::canRetry).count();
    }

    /**
     * Counts every item that is not WYSLANA, so W_PRZETWARZANIU items are included. For example, 5
     * items with 2 sent and 1 pending give 3 here, while retryableCount gives 2.
     */
    public long failureCount() {
        return this.items.size() - this.successCount();
    }

    public int totalCount() {
        return this.items.size();
    }
}
