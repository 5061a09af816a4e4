package com.veldevel.ocp.analyze.service.trace;

import com.veldevel.ocp.analyze.service.common.SearchPosition;
import com.veldevel.ocp.analyze.service.common.TagEntry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A page of spans matching the condition, starting after startPosition (null for the first page).
 */
@Getter
@AllArgsConstructor
public class SpanQuery {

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

        private List<String> kind;

        private long minElapsed;

        private List<String> traceId;

        private List<TagEntry> tagConditions = new ArrayList<>();

        public Condition(Instant startTime, Instant endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public Condition kind(String... kind) {
            this.kind = Arrays.asList(kind);
            return this;
        }

        public Condition withTag(String name, String value) {
            tagConditions.add(new TagEntry(name, value));
            return this;
        }

        /**
         * In microseconds; zero or less sets no lower bound.
         */
        public Condition minElapsed(long minElapsed) {
            this.minElapsed = minElapsed;
            return this;
        }

        /**
         * The ids are copied into a list, the form an IN condition takes.
         */
        public Condition traceId(Collection<String> traceId) {
            this.traceId = new ArrayList<>(traceId);
            return this;
        }

        public Condition tags(List<TagEntry> tags) {
            this.tagConditions = tags;
            return this;
        }
    }

}
