package com.veldevel.ocp.analyze.service.common;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One page of results, the total number of matches, and the position to continue after; the
 * position is null when nothing came back.
 */
@Getter
@AllArgsConstructor
public class SearchResult<T> {

    private final List<T> content;

    private final long total;

    private final SearchPosition endPosition;

    public static <T> SearchResult<T> empty() {
        return new SearchResult<>(Collections.emptyList(), 0L, null);
    }

}
