package com.veldevel.ocp.analyze.service.trace;

import com.veldevel.ocp.analyze.service.common.SearchResult;

/**
 * Reads traces and spans by id, and searches spans page by page.
 */
public interface TraceQuerier {

    Trace getTrace(String traceId) throws Exception;

    Span getSpan(String traceId, String spanId) throws Exception;

    SearchResult<Span> querySpan(SpanQuery query) throws Exception;

}
