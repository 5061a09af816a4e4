/*
 * Writes eight span documents once, then checks TraceQuerierImpl's whole-trace read, single-span
 * read and paged span search. Trace t1 has a root r, a client span c that starts earlier and ends
 * later, and span s stored as two documents: one has kind, parent and tags but no end, the other
 * has the end, the other tenant tag and a stored value. Trace t4 has three spans with the same
 * start, which tests paging ties; t3 has no spans at all.
 */
package com.veldevel.ocp.analyze.internal.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.veldevel.ocp.analyze.internal.basic.es.IndexManager;
import com.veldevel.ocp.analyze.service.common.SearchPosition;
import com.veldevel.ocp.analyze.service.common.SearchResult;
import com.veldevel.ocp.analyze.service.common.TagEntry;
import com.veldevel.ocp.analyze.service.trace.Span;
import com.veldevel.ocp.analyze.service.trace.SpanQuery;
import com.veldevel.ocp.analyze.service.trace.Trace;
import com.veldevel.ocp.analyze.test.OpenSearchNode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TraceQuerierImplTest {

    /**
     * The full hour one hour back, in microseconds; span offsets below are microseconds from it.
     */
    static final long BASE = Span.instantToTimestampUs(Instant.now().truncatedTo(ChronoUnit.HOURS).minus(1, ChronoUnit.HOURS));

    static TraceQuerierImpl querier;

    static Map<String, Object> span(String traceId, String spanId, String parentId, String kind, long start, long end,
            List<String> tags, List<String> stored) {
        // An end of 0 marks an unfinished span: endTs and elapsed stay 0 rather than becoming
        // BASE-relative.
        return Map.of("traceId", traceId, "spanId", spanId, "parentId", parentId, "kind", kind, "startTs", BASE + start,
            "endTs", end == 0 ? 0 : BASE + end, "elapsed", end == 0 ? 0 : end - start, "tags", tags, "stored", stored);
    }

    @BeforeAll
    static void writeSpans() throws Exception {
        IndexManager indexManager = OpenSearchNode.indexManager("ocp_trace_span", "ocp_trace_span_q_", 1);
        OpenSearchNode.write(indexManager, "startTs", 1000, List.of(
            span("t1", "r", "", "com_query_process", 0, 300, List.of("sys=0", "tenant=1002"), List.of()),
            span("t1", "c", "r", "obclient", -50, 400, List.of("sys=0", "tenant=1002"), List.of()),
            span("t1", "s", "r", "sql_compile", 10, 0, List.of("sys=0"), List.of()),
            span("t1", "s", "", "", 10, 60, List.of("tenant=1002"), List.of("plan=full scan")),
            span("t2", "r", "", "com_query_process", 1000, 5000, List.of("sys=0", "tenant=1004"), List.of()),
            span("t4", "a", "", "sql_compile", 2000, 2100, List.of(), List.of()),
            span("t4", "b", "", "sql_compile", 2000, 2100, List.of(), List.of()),
            span("t4", "c", "", "sql_compile", 2000, 2100, List.of(), List.of())));
        querier = new TraceQuerierImpl(OpenSearchNode.querier(indexManager, "startTs").build());
    }

    static List<String> ids(List<Span> spans) {
        return spans.stream().map(s -> s.getTraceId() + "/" + s.getSpanId()).collect(Collectors.toList());
    }

    /**
     * Unlike the log test, this loop stops once the end position is null, not on an empty page.
     */
    static List<String> pages(SpanQuery.Condition condition, int limit) throws Exception {
        List<Span> spans = new ArrayList<>();
        SearchPosition position = null;
        SearchResult<Span> page;
        do {
            page = querier.querySpan(new SpanQuery(condition, position, limit));
            spans.addAll(page.getContent());
            position = page.getEndPosition();
        } while (position != null);
        return ids(spans);
    }

    @Test
    void readsWholeTraceNewestFirst() throws Exception {
        // Newest first means by start descending: s at 10, r at 0, c at -50; the two documents of
        // s come back as one span.
        Trace trace = querier.getTrace("t1");
        assertEquals("t1", trace.getTraceId());
        assertEquals(List.of("t1/s", "t1/r", "t1/c"), ids(trace.getSpans()));
        assertNull(querier.getTrace("missing"));
    }

    @Test
    void mergesStoredVersionsOfOneSpan() throws Exception {
        Span span = querier.getSpan("t1", "s");
        // Kind and parent come from the first document of s, the end from the second, the tags
        // from both, and the stored value from the second.
        assertEquals(List.of("sql_compile", "r", BASE + 10, BASE + 60, List.of("sys=0", "tenant=1002"), "plan=full scan"),
            List.of(span.getKind(), span.getParentId(), span.getStartTimestamp(), span.getEndTimestamp(),
                span.getTags().stream().map(TagEntry::toDocumentString).collect(Collectors.toList()),
                span.getStored().get(0).getName() + "=" + span.getStored().get(0).getValue()));
        assertNull(querier.getSpan("t1", "missing"));
    }

    @Test
    void searchesSpansPageByPage() throws Exception {
        // A window of one second either side of BASE covers every start, the latest being BASE +
        // 2000 µs.
        Instant from = Span.instantFromTimestampUs(BASE - 1_000_000);
        Instant to = Span.instantFromTimestampUs(BASE + 1_000_000);
        // r qualifies with elapsed exactly 300, so the minimum is inclusive; c has 450; t2/r is
        // tenant 1004 and s has another kind.
        SpanQuery.Condition condition = new SpanQuery.Condition(from, to).kind("com_query_process", "obclient")
            .minElapsed(300).withTag("tenant", "1002");
        assertEquals(List.of("t1/r", "t1/c"), pages(condition, 1));
        // Spans that start at the same time page on by span id, so none comes twice.
        assertEquals(List.of("t4/c", "t4/b", "t4/a"), pages(new SpanQuery.Condition(from, to).traceId(List.of("t4")), 2));

        // t3 has no spans, so only t2's root comes back.
        SpanQuery.Condition byTrace = new SpanQuery.Condition(from, to).kind("com_query_process").traceId(List.of("t2", "t3"));
        assertEquals(List.of("t2/r"), ids(querier.querySpan(new SpanQuery(byTrace, null, 10)).getContent()));
    }

}
