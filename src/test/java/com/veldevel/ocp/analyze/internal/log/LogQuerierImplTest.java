/*
 * Writes six logs into daily slices once before all tests, then checks LogQuerierImpl's filtered
 * and paged search, keyword matching and time histogram on them. Five logs belong to app "web" and
 * one to "api", and they differ in file, level, host, zone and text so that each filter removes a
 * known set. Paging goes newest first, and the test passes each page's end position into the next
 * query.
 */
package com.veldevel.ocp.analyze.internal.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.veldevel.ocp.analyze.internal.basic.es.IndexManager;
import com.veldevel.ocp.analyze.service.basic.BasicBucket;
import com.veldevel.ocp.analyze.service.common.SearchPosition;
import com.veldevel.ocp.analyze.service.common.SearchResult;
import com.veldevel.ocp.analyze.service.common.TagEntry;
import com.veldevel.ocp.analyze.service.log.Log;
import com.veldevel.ocp.analyze.service.log.LogQuery;
import com.veldevel.ocp.analyze.service.trace.Span;
import com.veldevel.ocp.analyze.test.OpenSearchNode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogQuerierImplTest {

    /**
     * The full hour one hour back, so all six logs, at BASE up to BASE + 5 min, are in the past.
     */
    static final Instant BASE = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(1, ChronoUnit.HOURS);

    static LogQuerierImpl querier;

    /** Log i is written at BASE plus i minutes. */
    static Map<String, Object> log(int i, String app, String file, String level, String host, String zone,
            String content, String error) {
        // Timestamps are stored in microseconds, and tags as "key=value" strings.
        return Map.of("timestamp", Span.instantToTimestampUs(BASE.plusSeconds(60 * i)), "app", app, "file", file,
            "level", level, "tags", List.of("host=" + host, "zone=" + zone), "content", content, "error", error);
    }

    @BeforeAll
    static void writeLogs() throws Exception {
        IndexManager indexManager = OpenSearchNode.indexManager("ocp_log", "ocp_log_app_", 1);
        // The writer uses scale 1000, the same timestamp scale the querier builder sets.
        OpenSearchNode.write(indexManager, "timestamp", 1000, List.of(
            log(0, "web", "a.log", "info", "h1", "z1", "request timeout after 5s", ""),
            log(1, "web", "a.log", "error", "h2", "z1", "disk", "disk full timeout"),
            log(2, "web", "b.log", "warn", "h1", "z2", "timeout retry", ""),
            log(3, "web", "c.log", "info", "h1", "z1", "timeout", ""),
            log(4, "api", "a.log", "info", "h1", "z1", "timeout", ""),
            log(5, "web", "a.log", "info", "h3", "z1", "disk", "full")));
        querier = new LogQuerierImpl(OpenSearchNode.querier(indexManager, "timestamp").build());
    }

    /**
     * Six minutes from BASE cover logs 0 to 5; app "web" leaves out log 4.
     */
    static LogQuery.Condition web() {
        return new LogQuery.Condition(BASE, BASE.plusSeconds(360)).app("web");
    }

    @Test
    void searchesNewestFirstPageByPage() throws Exception {
        // Two tags on "host" accept h1 or h2. Traced: log 0 matches; log 1 matches through
        // "timeout" in its error field; log 2 fails on zone z2, log 3 on file c.log, log 4 on app,
        // log 5 on host h3.
        LogQuery.Condition condition = web().files("a.log", "b.log").levels("info", "error", "warn")
            .withTag("host", "h1").withTag("host", "h2").withTag("zone", "z1").keywords("timeout");
        List<Log> logs = new ArrayList<>();
        SearchPosition position = null;
        SearchResult<Log> page;
        // With one log per page, the third call returns an empty page whose end position is null,
        // which ends the loop.
        do {
            page = querier.query(new LogQuery(condition, position, 1));
            logs.addAll(page.getContent());
            position = page.getEndPosition();
        } while (!page.getContent().isEmpty());
        assertEquals(2, logs.size());
        Log newest = logs.get(0);
        assertEquals(List.of("web", "a.log", "error", BASE.plusSeconds(60), "disk", "disk full timeout", List.of("host=h2", "zone=z1")),
            List.of(newest.getApp(), newest.getFile(), newest.getLevel(), newest.getLogTime(), newest.getContent(),
                newest.getError(), newest.getTags().stream().map(TagEntry::toDocumentString).collect(Collectors.toList())));
        assertEquals(BASE, logs.get(1).getLogTime());
        assertNull(position);
    }

    @Test
    void keywordsAllMatchInOneField() throws Exception {
        // Log 1 holds "disk" and "full" together in its error field; log 5 has "disk" only in its
        // content and "full" only in its error, so it is not found.
        List<Log> logs = querier.query(new LogQuery(web().keywords("disk", "full"), null, 10)).getContent();
        assertEquals(List.of(BASE.plusSeconds(60)), logs.stream().map(Log::getLogTime).collect(Collectors.toList()));
    }

    @Test
    void countsLogsPerInterval() throws Exception {
        // Three intervals over 360 s are 120 s each: logs 0 and 1, then logs 2 and 3, then log 5
        // alone, because log 4 is "api".
        List<Long> counts = querier.timeHistogram(web(), 3).getBuckets().stream()
            .map(BasicBucket::getCount).collect(Collectors.toList());
        assertEquals(List.of(2L, 2L, 1L), counts);
    }

}
