package com.veldevel.ocp.analyze.service.trace;

import com.veldevel.ocp.analyze.service.common.TagEntry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One trace in brief: when it ran, how long it took in all, and how much of that the driver, the
 * proxy and the database spent, with the span that spent it. Elapsed times are in microseconds.
 */
@Getter
@AllArgsConstructor
public class TraceSummary {

    /**
     * The tags a summary keeps, those that identify the tenant.
     */
    private static final List<String> REQUIRED_TAGS = Arrays.asList("obClusterId", "obClusterName", "tenant");

    private final String traceId;

    private final Instant startTime;

    private final Instant endTime;

    private final long elapsedUs;

    private final List<TagEntry> tags;

    private final long driverElapsedUs;

    private final long proxyElapsedUs;

    private final long obElapsedUs;

    private final String driverSpanId;

    private final String proxySpanId;

    private final String obSpanId;

    public static Builder builder(String traceId) {
        return new Builder(traceId);
    }

    public static class Builder {

        private final String traceId;

        private Instant startTime;

        private Instant endTime;

        private long elapsedUs;

        private List<TagEntry> tags = new ArrayList<>();

        private long driverElapsedUs;

        private long proxyElapsedUs;

        private long obElapsedUs;

        private String driverSpanId;

        private String proxySpanId;

        private String obSpanId;

        private Builder(String traceId) {
            this.traceId = traceId;
        }

        public Builder startTime(Instant startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(Instant endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder elapsedUs(long elapsedUs) {
            this.elapsedUs = elapsedUs;
            return this;
        }

        public Builder tags(List<TagEntry> tags) {
            this.tags = tags;
            return this;
        }

        public Builder driverElapsedUs(long driverElapsedUs) {
            this.driverElapsedUs = driverElapsedUs;
            return this;
        }

        public Builder proxyElapsedUs(long proxyElapsedUs) {
            this.proxyElapsedUs = proxyElapsedUs;
            return this;
        }

        public Builder obElapsedUs(long obElapsedUs) {
            this.obElapsedUs = obElapsedUs;
            return this;
        }

        public Builder driverSpanId(String driverSpanId) {
            this.driverSpanId = driverSpanId;
            return this;
        }

        public Builder proxySpanId(String proxySpanId) {
            this.proxySpanId = proxySpanId;
            return this;
        }

        public Builder obSpanId(String obSpanId) {
            this.obSpanId = obSpanId;
            return this;
        }

        /**
         * Widens the summary to the span's start and end. The span's own elapsed time counts for
         * the database (com_query_process, ps_execute), the driver (obclient, oceanbase_jdbc) or
         * the proxy (ob_proxy), the longest where one kind comes twice, and that span's id is kept
         * with it; other kinds only widen.
         */
        public Builder applySummarySpan(Span span) {
            Instant spanEnd = Span.instantFromTimestampUs(span.getEndTimestamp());
            if (startTime == null || span.getStartTime().isBefore(startTime)) {
                startTime = span.getStartTime();
            }
            if (endTime == null || spanEnd.isAfter(endTime)) {
                endTime = spanEnd;
            }
            elapsedUs = Span.instantToTimestampUs(endTime) - Span.instantToTimestampUs(startTime);
            long spanElapsedUs = span.getEndTimestamp() - span.getStartTimestamp();
            switch (span.getKind()) {
                case "com_query_process":
                case "ps_execute":
                    if (spanElapsedUs >= obElapsedUs) {
                        obElapsedUs = spanElapsedUs;
                        obSpanId = span.getSpanId();
                    }
                    break;
                case "obclient":
                case "oceanbase_jdbc":
                    if (spanElapsedUs >= driverElapsedUs) {
                        driverElapsedUs = spanElapsedUs;
                        driverSpanId = span.getSpanId();
                    }
                    break;
                case "ob_proxy":
                    if (spanElapsedUs >= proxyElapsedUs) {
                        proxyElapsedUs = spanElapsedUs;
                        proxySpanId = span.getSpanId();
                    }
                    break;
                default:
                    break;
            }
            return this;
        }

        /**
         * Copies the span's tenant tags that the summary does not hold yet, one per name.
         */
        public Builder applyRequiredTagsFromSpan(Span span) {
            for (TagEntry tag : span.getTags()) {
                if (REQUIRED_TAGS.contains(tag.getName())
                        && tags.stream().noneMatch(t -> t.getName().equals(tag.getName()))) {
                    tags.add(tag);
                }
            }
            return this;
        }

        public TraceSummary build() {
            return new TraceSummary(traceId, startTime, endTime, elapsedUs, tags, driverElapsedUs, proxyElapsedUs,
                obElapsedUs, driverSpanId, proxySpanId, obSpanId);
        }
    }

}
