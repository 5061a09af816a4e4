package com.veldevel.ocp.analyze.internal.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.analyze.service.common.SearchResult;
import com.veldevel.ocp.analyze.service.common.TagEntry;
import com.veldevel.ocp.analyze.service.trace.Span;
import com.veldevel.ocp.analyze.service.trace.TraceSummary;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The summary rules as TraceSummaryTask applies them to root spans and then to related spans.
 */
class TraceSummaryBuilderTest {

    static Span span(String kind, long startUs, long endUs, String tenant) {
        return new Span().traceId("t1").spanId(kind + startUs).kind(kind).startTimestamp(startUs).endTimestamp(endUs)
            .tags(List.of(new TagEntry("tenant", tenant), new TagEntry("obClusterId", "7"), new TagEntry("sys", "0")));
    }

    @Test
    void summarizesRootAndRelatedSpans() {
        TraceSummaryTask.Batch batch = new TraceSummaryTask.Batch();
        TraceSummaryTask.spanResultToTraceSummaries(new SearchResult<>(List.of(
            span("com_query_process", 1_000, 1_300, "1002"),
            span("ps_execute", 1_010, 1_200, "1002"),
            span("com_query_process", 900, 0, "1002").traceId("unfinished")), 3, null), batch);
        TraceSummaryTask.applySpanResult(batch, List.of(
            span("obclient", 950, 1_400, "1004"),
            span("ob_proxy", 960, 1_350, "1002"),
            span("ob_proxy", 970, 1_000, "1002"),
            span("sql_compile", 1_100, 1_600, "1002"),
            span("oceanbase_jdbc", 100, 2_000, "1003")));

        List<TraceSummary> summaries = List.copyOf(batch.toTraceSummaries());
        assertEquals(1, summaries.size());
        TraceSummary summary = summaries.get(0);
        assertEquals(950, Span.instantToTimestampUs(summary.getStartTime()));
        assertEquals(1_600, Span.instantToTimestampUs(summary.getEndTime()));
        assertEquals(650, summary.getElapsedUs());
        assertEquals(300, summary.getObElapsedUs());
        assertEquals(450, summary.getDriverElapsedUs());
        assertEquals(390, summary.getProxyElapsedUs());
        assertEquals(List.of("tenant=1002", "obClusterId=7"),
            summary.getTags().stream().map(TagEntry::toDocumentString).collect(Collectors.toList()));
    }

}
