package com.veldevel.ocp.analyze.service.trace;

import com.veldevel.ocp.analyze.service.common.SearchPosition;
import com.veldevel.ocp.analyze.service.common.TagEntry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A page of trace summaries matching the condition, starting after startPosition (null for the
 * first page).
 */
@Getter
@AllArgsConstructor
public class TraceQuery {

    private final Condition condition;

    private final SearchPosition startPosition;

    private final int limit;

    /**
     * The time window [startTime, endTime); every other filter left unset matches everything.
     */
    @Getter
    public static class Condition {

        private final Instant startTime;

        private final Instant endTime;

        private long minElapsedUs;

        private final List<TagEntry> tagConditions = new ArrayList<>();

        public Condition(Instant startTime, Instant endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public Condition minElapsedUs(long minElapsedUs) {
            this.minElapsedUs = minElapsedUs;
            return this;
        }

        public Condition withTag(String name, String value) {
            tagConditions.add(new TagEntry(name, value));
            return this;
        }
    }

}
