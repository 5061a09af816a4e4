/*
 * Maps each TraceSummary to the named document fields that ESBasicWriter writes, through a single
 * shared instance. Every name in the field list has a matching case in get. The document id is the
 * trace id, so summaries with the same trace id get the same id.
 */
package com.veldevel.ocp.analyze.internal.trace.es;

import com.veldevel.ocp.analyze.internal.basic.es.ESBasicWriter;
import com.veldevel.ocp.analyze.service.common.TagEntry;
import com.veldevel.ocp.analyze.service.trace.Span;
import com.veldevel.ocp.analyze.service.trace.TraceSummary;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class TraceSummaryAccessor implements ESBasicWriter.Accessor<TraceSummary> {

    /**
     * These names must match the case labels in get, or the field is written as null.
     */
    private static final List<String> fields =
        Arrays.asList("traceId", "startTs", "endTs", "elapsed", "tags", "driverSpanId", "driverElapsed", "proxySpanId", "proxyElapsed", "obSpanId", "obElapsed");
    private static final TraceSummaryAccessor instance = new TraceSummaryAccessor();

    private TraceSummaryAccessor() {
    }

    @Override
    public Collection<String> fields() {
        return fields;
    }

    /**
     * Times are written as microsecond timestamps and tags as their document strings. Any field
     * without a case yields null.
     */
    @Override
    public Object get(TraceSummary summary, String field) {
        switch (field) {
            case "traceId":
                return summary.getTraceId();
            case "startTs":
                return Span.instantToTimestampUs(summary.getStartTime());
            case "endTs":
                return Span.instantToTimestampUs(summary.getEndTime());
            case "elapsed":
                return summary.getElapsedUs();
            case "tags":
                // Each tag becomes a string, so the field holds a list of strings.
                return summary.getTags().stream().map(TagEntry::toDocumentString).collect(Collectors.toList());
            case "driverSpanId":
                return summary.getDriverSpanId();
            case "driverElapsed":
                return summary.getDriverElapsedUs();
            case "proxySpanId":
                return summary.getProxySpanId();
            case "proxyElapsed":
                return summary.getProxyElapsedUs();
            case "obSpanId":
                return summary.getObSpanId();
            case "obElapsed":
                return summary.getObElapsedUs();
            default:
                return null;
        }
    }

    @Override
    public String getId(TraceSummary summary) {
        return summary.getTraceId();
    }

    /**
     * The constructor is private, so this shared, stateless object is the only instance.
     */
    public static TraceSummaryAccessor instance() {
        return instance;
    }


}
