/*
 * Carries one page request for logs: a Condition built fluently from a fixed time window plus
 * optional filters, the position to continue after, and a page size. Each Condition setter returns
 * this so filters chain. Calling files, levels or keywords again replaces the earlier list, while
 * withTag appends, so tag conditions accumulate.
 */
package com.veldevel.ocp.analyze.service.log;

import com.veldevel.ocp.analyze.service.common.SearchPosition;
import com.veldevel.ocp.analyze.service.common.TagEntry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A page of logs matching the condition, starting after startPosition (null for the first page).
 */
@Getter
@AllArgsConstructor
public class LogQuery {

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

        private String app;

        private List<String> files;

        private List<String> levels;

        private List<String> keywords;

        private final List<TagEntry> tagConditions = new ArrayList<>();

        public Condition(Instant startTime, Instant endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public Condition app(String app) {
            this.app = app;
            return this;
        }

        public Condition files(String... files) {
            // Arrays.asList gives a fixed-size list backed by the varargs array, and a call with
            // no arguments leaves an empty list rather than null.
            this.files = Arrays.asList(files);
            return this;
        }

        public Condition levels(String... levels) {
            this.levels = Arrays.asList(levels);
            return this;
        }

        public Condition keywords(String... keywords) {
            this.keywords = Arrays.asList(keywords);
            return this;
        }

        /**
         * Each call adds one name=value entry, and repeated names are kept.
         */
        public Condition withTag(String name, String value) {
            tagConditions.add(new TagEntry(name, value));
            return this;
        }
    }

}
