/*
 * Checks TraceSummaryTask, which reads root spans and their related spans through a
 * TraceQuerierImpl and writes one summary per trace through an ESBasicWriter. Each test writes its
 * own span and summary slices, runs the task once, through AsyncTraceSummaryJob per shard, or on
 * in-memory spans, and then compares the summaries. Because the summary slice is made by the
 * writer during the run, reading it back goes through a polling helper.
 */
package com.veldevel.ocp.analyze.internal.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.analyze.internal.basic.es.ESBasicWriter;
import com.veldevel.ocp.analyze.internal.basic.es.IndexManager;
import com.veldevel.ocp.analyze.internal.job.AsyncTraceSummaryJob;
import com.veldevel.ocp.analyze.internal.trace.es.TraceSummaryAccessor;
import com.veldevel.ocp.analyze.service.common.SearchResult;
import com.veldevel.ocp.analyze.service.common.TagEntry;
import com.veldevel.ocp.analyze.service.trace.Span;
import com.veldevel.ocp.analyze.service.trace.TraceQuery;
import com.veldevel.ocp.analyze.service.trace.TraceSummary;
import com.veldevel.ocp.analyze.test.OpenSearchNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

class TraceSummaryTaskTest {

    /**
     * The span id is kind plus start, for example "com_query_process1000", and tenant is the first
     * tag, which spanDocument reads back.
     */
    static Span span(String kind, long startUs, long endUs, String tenant) {
        return new Span().traceId("t1").spanId(kind + startUs).kind(kind).startTimestamp(startUs).endTimestamp(endUs)
            .tags(List.of(new TagEntry("tenant", tenant), new TagEntry("obClusterId", "7"), new TagEntry("sys", "0")));
    }

    /**
     * sys is passed in separately, so a document can say sys=1 while the span itself says 0;
     * elapsed is end minus start.
     */
    static Map<String, Object> spanDocument(String traceId, Span span, String sys) {
        return Map.of("traceId", traceId, "spanId", span.getSpanId(), "kind", span.getKind(), "startTs", span.getStartTimestamp(),
            "endTs", span.getEndTimestamp(), "elapsed", span.getEndTimestamp() - span.getStartTimestamp(),
            "tags", List.of("sys=" + sys, "tenant=" + span.getTags().get(0).getValue(), "obClusterId=7"));
    }

    /**
     * Traces x and y, each a root span 90 s before now with its driver and proxy spans, and trace z
     * whose root is a sys query. Returns the span and summary index managers.
     */
    static IndexManager[] writeTraces(String name, int shards, Instant now) throws Exception {
        IndexManager spans = OpenSearchNode.indexManager("ocp_trace_span", "ocp_trace_span_" + name + "_", shards);
        IndexManager summaries = OpenSearchNode.indexManager("ocp_trace_summary", "ocp_trace_summary_" + name + "_", 1);
        // The roots start 90 s before now, inside the task's window at now and the summaries'
        // search window of now - 600 s to now.
        long root = Span.instantToTimestampUs(now.minusSeconds(90));
        List<Map<String, Object>> documents = new ArrayList<>();
        for (String traceId : List.of("x", "y")) {
            documents.add(spanDocument(traceId, span("com_query_process", root, root + 300, "1002"), "0"));
            documents.add(spanDocument(traceId, span("obclient", root - 50, root + 400, "1002"), "0"));
            documents.add(spanDocument(traceId, span("ob_proxy", root - 20, root + 350, "1002"), "0"));
        }
        // z's root is marked sys=1, and no summary for z is expected.
        documents.add(spanDocument("z", span("com_query_process", root, root + 300, "1002"), "1"));
        OpenSearchNode.write(spans, "startTs", 1000, documents);
        return new IndexManager[] {spans, summaries};
    }

    /**
     * Passing no shard ids leaves the querier unrestricted; the job test passes a single shard per
     * task.
     */
    static TraceSummaryTask task(IndexManager[] managers, long... shardIds) throws Exception {
        return new TraceSummaryTask("test",
            new TraceQuerierImpl(OpenSearchNode.querier(managers[0], "startTs").shardIds(shardIds).build()),
            new ESBasicWriter<>(TraceSummaryAccessor.instance(), OpenSearchNode.client(), managers[1], "startTs", 1000));
    }

    /**
     * Polls until the summaries of x and y are searchable: an index the writer has just created
     * may still refuse searches.
     */
    static List<TraceSummary> summaries(IndexManager[] managers, Instant now) throws Exception {
        TraceSummaryQuerierImpl querier = new TraceSummaryQuerierImpl(OpenSearchNode.querier(managers[1], "startTs").build());
        List<TraceSummary> summaries = List.of();
        // At most 300 × 100 ms, that is thirty seconds, until two summaries come back.
        for (int i = 0; i < 300 && summaries.size() < 2; i++) {
            Thread.sleep(100);
            try {
                OpenSearchNode.client().indices().refresh();
                summaries = querier.queryTrace(new TraceQuery(new TraceQuery.Condition(now.minusSeconds(600), now), null, 10))
                    .getContent();
            } catch (Exception e) {
                // not searchable yet
            }
        }
        return summaries;
    }

    static List<String> describe(List<TraceSummary> summaries) {
        // Sorted, so the comparison does not depend on the order the querier returns.
        return summaries.stream().map(s -> s.getTraceId() + " " + s.getElapsedUs() + " " + s.getObElapsedUs() + " "
            + s.getDriverElapsedUs() + " " + s.getProxyElapsedUs() + " " + s.getObSpanId() + " " + s.getDriverSpanId() + " "
            + s.getProxySpanId()).sorted().collect(Collectors.toList());
    }

    @Test
    void summarizesTheTracesOfOneWindow() throws Exception {
        Instant now = Instant.now();
        IndexManager[] managers = writeTraces("once", 1, now);
        task(managers).run(now);
        long root = Span.instantToTimestampUs(now.minusSeconds(90));
        String spanIds = " com_query_process" + root + " obclient" + (root - 50) + " ob_proxy" + (root - 20);
        // Traced for x and y: ob 300 from the root, driver 450 for obclient from -50 to +400,
        // proxy 370 for ob_proxy from -20 to +350, and total 450 from the earliest start to the
        // latest end.
        assertEquals(List.of("x 450 300 450 370" + spanIds, "y 450 300 450 370" + spanIds), describe(summaries(managers, now)));
    }

    @Test
    void summarizesEveryMinuteForEachShard() throws Exception {
        Instant now = Instant.now();
        // Two shards, so the job creates one task for shard 0 and one for shard 1.
        IndexManager[] managers = writeTraces("job", 2, now);
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        scheduler.initialize();
        executor.initialize();
        // The job gets the scheduler, the executor, a task factory per shard id and a supplier of
        // shard ids, and start() schedules the tasks.
        new AsyncTraceSummaryJob(scheduler, executor, shardId -> {
            try {
                return task(managers, shardId);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, () -> List.of(0L, 1L)).start();
        List<TraceSummary> summaries = summaries(managers, now.plusSeconds(60));
        scheduler.shutdown();
        executor.shutdown();
        assertEquals(List.of("x", "y"), summaries.stream().map(TraceSummary::getTraceId).sorted().collect(Collectors.toList()));
    }

    @Test
    void summarizesRootAndRelatedSpans() {
        TraceSummaryTask.Batch batch = new TraceSummaryTask.Batch();
        // The first call gets three roots: t1's, a ps_execute span, and an unfinished root of
        // another trace with end 0; the expected output keeps only t1.
        TraceSummaryTask.spanResultToTraceSummaries(new SearchResult<>(List.of(
            span("com_query_process", 1_000, 1_300, "1002"),
            span("ps_execute", 1_010, 1_200, "1002"),
            span("com_query_process", 900, 0, "1002").traceId("unfinished")), 3, null), batch);
        // Related spans include an obclient of another tenant, two ob_proxy spans, a sql_compile
        // ending at 1600 and an oceanbase_jdbc span spanning 100 to 2000.
        TraceSummaryTask.applySpanResult(batch, List.of(
            span("obclient", 950, 1_400, "1004"),
            span("ob_proxy", 960, 1_350, "1002"),
            span("ob_proxy", 970, 1_000, "1002"),
            span("sql_compile", 1_100, 1_600, "1002"),
            span("oceanbase_jdbc", 100, 2_000, "1003")));

        List<TraceSummary> summaries = List.copyOf(batch.toTraceSummaries());
        // Traced: elapsed 650 is 950 to 1600, where 950 is obclient's start and 1600 sql_compile's
        // end; ob 300 from the root; driver 450 from obclient; proxy 390 from the ob_proxy at 960
        // to 1350. The oceanbase_jdbc span neither widens the range nor is reported.
        assertEquals(List.of("t1 650 300 450 390 com_query_process1000 obclient950 ob_proxy960"), describe(summaries));
        assertEquals(List.of(950L, 1_600L), List.of(Span.instantToTimestampUs(summaries.get(0).getStartTime()),
            Span.instantToTimestampUs(summaries.get(0).getEndTime())));
        // The tags are tenant=1002 from the root, not obclient's 1004, plus obClusterId; the sys
        // tag is not kept.
        assertEquals(List.of("tenant=1002", "obClusterId=7"),
            summaries.get(0).getTags().stream().map(TagEntry::toDocumentString).collect(Collectors.toList()));
    }

}
