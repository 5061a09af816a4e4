/*
 * Holds one span, filled through chained setters that each return this. It converts between
 * Instant and epoch-microsecond timestamps for the rest of the trace and log code. getStartTime
 * reads the stored startTimestamp back through the same conversion.
 */
package com.veldevel.ocp.analyze.service.trace;

import com.veldevel.ocp.analyze.service.common.TagEntry;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import lombok.Getter;

/**
 * One span of a trace. Timestamps are epoch microseconds.
 */
@Getter
public class Span {

    private String traceId;

    private String spanId;

    private String parentId;

    private String kind;

    private long startTimestamp;

    private long endTimestamp;

    private List<TagEntry> tags;

    private List<StoredEntry> stored;

    public Span traceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public Span spanId(String spanId) {
        this.spanId = spanId;
        return this;
    }

    public Span parentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public Span kind(String kind) {
        this.kind = kind;
        return this;
    }

    public Span startTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
        return this;
    }

    public Span endTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
        return this;
    }

    public Span tags(List<TagEntry> tags) {
        this.tags = tags;
        return this;
    }

    public Span stored(List<StoredEntry> stored) {
        this.stored = stored;
        return this;
    }

    public Instant getStartTime() {
        return instantFromTimestampUs(startTimestamp);
    }

    /**
     * Counts whole microseconds from the epoch, and ChronoUnit.between truncates. An Instant 1,500
     * ns after the epoch gives 1, and a time before the epoch gives a negative value.
     */
    public static long instantToTimestampUs(Instant instant) {
        return ChronoUnit.MICROS.between(Instant.EPOCH, instant);
    }

    /**
     * Reverses instantToTimestampUs for whole microseconds: 1,500,000 gives 1.5 seconds after the
     * epoch.
     */
    public static Instant instantFromTimestampUs(long timestampUs) {
        return Instant.EPOCH.plus(timestampUs, ChronoUnit.MICROS);
    }

}
