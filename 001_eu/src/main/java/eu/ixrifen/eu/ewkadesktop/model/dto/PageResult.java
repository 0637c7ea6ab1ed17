/*
 * Holds one page of results with its paging numbers, and works out totalPages from them.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

import java.util.List;

import lombok.Getter;

@Getter
public class PageResult<T> {
    private final List<T> items;
    private final long totalCount;
    private final int pageNumber;
    private final int pageSize;
    private final int totalPages;

    public PageResult(List<T> items, long totalCount, int pageNumber, int pageSize) {
        this.items = items;
        this.totalCount = totalCount;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        // Rounds up and never goes below 1. For example, 25 items at page size 10 give 3 pages,
        // and 0 items give 1 page. A page size of 0 or less also gives 1, which avoids dividing by
        // zero.
        this.totalPages = pageSize <= 0 ? 1 : (int) Math.max(1, Math.ceil((double) totalCount / pageSize));
    }
}
