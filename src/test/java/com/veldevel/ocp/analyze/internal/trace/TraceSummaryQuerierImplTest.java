/*
 * Writes three trace summaries with ESBasicWriter and TraceSummaryAccessor, then checks
 * TraceSummaryQuerierImpl's paged search, per-interval elapsed aggregates and elapsed range
 * counts. All three summaries lie in the same two-minute window, and their elapsed times of 50,
 * 100 and 300 µs sit on both sides of the range bounds used. Paging is newest first and ends when
 * the end position comes back null.
 */
package com.veldevel.ocp.analyze.internal.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.analyze.internal.basic.es.ESBasicWriter;
import com.veldevel.ocp.analyze.internal.basic.es.IndexManager;
import com.veldevel.ocp.analyze.internal.trace.es.TraceSummaryAccessor;
import com.veldevel.ocp.analyze.service.common.SearchPosition;
import com.veldevel.ocp.analyze.service.common.SearchResult;
import com.veldevel.ocp.analyze.service.common.TagEntry;
import com.veldevel.ocp.analyze.service.trace.TraceQuery;
import com.veldevel.ocp.analyze.service.trace.TraceSummary;
import com.veldevel.ocp.analyze.test.OpenSearchNode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Three summaries: a at BASE taking 100 µs and b at BASE + 10 s taking 300 µs, both of tenant
 * 1002, and c at BASE + 70 s taking 50 µs, of tenant 1004.
 */
class TraceSummaryQuerierImplTest {

    static final Instant BASE = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(1, ChronoUnit.HOURS);

    static TraceSummaryQuerierImpl querier;

    /**
     * The end is the start plus the elapsed microseconds, and the ob elapsed is half the elapsed,
     * so b gets 150.
     */
    static TraceSummary summary(String traceId, long offsetSeconds, long elapsedUs, String tenant) {
        Instant start = BASE.plusSeconds(offsetSeconds);
        return TraceSummary.builder(traceId).startTime(start).endTime(start.plus(elapsedUs, ChronoUnit.MICROS))
            .elapsedUs(elapsedUs).tags(List.of(new TagEntry("tenant", tenant))).obElapsedUs(elapsedUs / 2).build();
    }

    @BeforeAll
    static void writeSummaries() throws Exception {
        IndexManager indexManager = OpenSearchNode.indexManager("ocp_trace_summary", "ocp_trace_summary_q_", 1);
        new ESBasicWriter<>(TraceSummaryAccessor.instance(), OpenSearchNode.client(), indexManager, "startTs", 1000)
            .write(List.of(summary("a", 0, 100, "1002"), summary("b", 10, 300, "1002"), summary("c", 70, 50, "1004")));
        // This writer is called directly rather than through OpenSearchNode.write, so the refresh
        // that makes the documents searchable is done here.
        OpenSearchNode.client().indices().refresh();
        querier = new TraceSummaryQuerierImpl(OpenSearchNode.querier(indexManager, "startTs").build());
    }

    static TraceQuery.Condition twoMinutes() {
        // 120 s from BASE covers all three summaries; c starts at 70 s.
        return new TraceQuery.Condition(BASE, BASE.plusSeconds(120));
    }

    @Test
    void searchesSummariesPageByPage() throws Exception {
        // a passes the minimum with exactly 100, so it is inclusive; c fails both the minimum and
        // the tenant. One result per page gives b first, then a.
        TraceQuery.Condition condition = twoMinutes().minElapsedUs(100).withTag("tenant", "1002");
        List<TraceSummary> summaries = new ArrayList<>();
        SearchPosition position = null;
        do {
            SearchResult<TraceSummary> page = querier.queryTrace(new TraceQuery(condition, position, 1));
            summaries.addAll(page.getContent());
            position = page.getEndPosition();
        } while (position != null);
        assertEquals(List.of("b", "a"), summaries.stream().map(TraceSummary::getTraceId).collect(Collectors.toList()));
        TraceSummary b = summaries.get(0);
        assertEquals(List.of(BASE.plusSeconds(10), 300L, 150L, "tenant=1002"),
            List.of(b.getStartTime(), b.getElapsedUs(), b.getObElapsedUs(), b.getTags().get(0).toDocumentString()));
    }

    @Test
    void aggregatesElapsedPerMinute() throws Exception {
        // Two buckets over 120 s are 60 s each: a and b give max 300, average 200 and min 100; c
        // alone gives 50 for each.
        List<String> buckets = querier.timeHistogram(twoMinutes(), 2).getBuckets().stream()
            .map(b -> b.getStartTime() + " " + b.getEndTime() + " " + b.getCount() + " " + b.getAggregationResults().get("MAX:elapsed")
                + " " + b.getAggregationResults().get("AVG:elapsed") + " " + b.getAggregationResults().get("MIN:elapsed"))
            .collect(Collectors.toList());
        assertEquals(List.of(BASE + " " + BASE.plusSeconds(60) + " 2 300.0 200.0 100.0",
            BASE.plusSeconds(60) + " " + BASE.plusSeconds(120) + " 1 50.0 50.0 50.0"), buckets);
    }

    @Test
    void countsByElapsedRange() throws Exception {
        // With no delimiters the bounds go up by factors of ten from 0 to 10^7 with an open last
        // range; a's 100 counts in 100-1000, so the lower bound is inclusive and the upper
        // exclusive.
        assertEquals(List.of("0-100:1", "100-1000:2", "1000-10000:0", "10000-100000:0", "100000-1000000:0",
            "1000000-10000000:0", "10000000-null:0"), ranges(null));
        // A single delimiter 200 gives two ranges: a (100) and c (50) below it, b (300) in the
        // open range above it.
        assertEquals(List.of("0-200:2", "200-null:1"), ranges(List.of(200L)));
    }

    static List<String> ranges(List<Long> delimiters) throws Exception {
        return querier.elapsedHistogram(twoMinutes(), delimiters).getBuckets().stream()
            .map(b -> b.getLowerBound() + "-" + b.getUpperBound() + ":" + b.getCount()).collect(Collectors.toList());
    }

}
