/*
 * Pairs a trace id with its spans.
 */
package com.veldevel.ocp.analyze.service.trace;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The spans of one trace.
 */
@Getter
@AllArgsConstructor
public class Trace {

    private final String traceId;

    private final List<Span> spans;

    public static Trace fromSpans(List<Span> spans) {
        // Uses the first span's id without checking the others, and an empty list yields a null
        // id.
        return new Trace(spans.isEmpty() ? null : spans.get(0).getTraceId(), spans);
    }

}
