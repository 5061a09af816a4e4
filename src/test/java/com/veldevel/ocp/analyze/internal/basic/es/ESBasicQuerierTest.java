/*
 * Writes six rows once before all tests, then checks ESBasicQuerier against them: paging and
 * sorting, every field operator and bool form, time and range histograms, and rejected conditions.
 * Row i has app a for even i, level info, warn, error for i mod 3 = 0, 1, 2, file f + i and
 * content "row " + i.
 */
package com.veldevel.ocp.analyze.internal.basic.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.analyze.service.basic.Aggregator;
import com.veldevel.ocp.analyze.service.basic.BasicBucket;
import com.veldevel.ocp.analyze.service.basic.BasicQuery;
import com.veldevel.ocp.analyze.service.basic.BasicQuery.Bool;
import com.veldevel.ocp.analyze.service.basic.BasicQuery.FieldCond;
import com.veldevel.ocp.analyze.service.basic.BasicQuery.Op;
import com.veldevel.ocp.analyze.service.basic.BasicResult;
import com.veldevel.ocp.analyze.service.basic.Document;
import com.veldevel.ocp.analyze.service.basic.HistogramResult;
import com.veldevel.ocp.analyze.service.basic.RangeHistogramQuery;
import com.veldevel.ocp.analyze.service.basic.TimeHistogramQuery;
import com.veldevel.ocp.analyze.service.common.Aggregation;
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

/**
 * Six rows i = 0..5, one a minute: app a or b, level info, warn or error, size 30 * i, in a
 * two-shard daily index.
 */
class ESBasicQuerierTest {

    /**
     * BASE is the start of the previous hour, so the rows at BASE to BASE + 300 s all lie in the
     * past.
     */
    static final Instant BASE = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(1, ChronoUnit.HOURS);

    /**
     * The window from BASE to BASE + 360 s covers all six rows; a null subcondition adds no
     * filter.
     */
    static final BasicQuery.Condition ALL = new BasicQuery.Condition(BASE, BASE.plusSeconds(360), null);

    static IndexManager indexManager;

    static ESBasicQuerier querier;

    @BeforeAll
    static void writeRows() throws Exception {
        // The third argument is the shard count, which gives the two shards the shard-restricted
        // query below splits across.
        indexManager = OpenSearchNode.indexManager("ocp_log", "ocp_log_basic_", 2);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Timestamps are stored in microseconds, which is why the write below and the querier
            // pass scale 1000 and "timestamp".
            rows.add(Map.of("timestamp", Span.instantToTimestampUs(BASE.plusSeconds(60 * i)), "app", i % 2 == 0 ? "a" : "b",
                "level", List.of("info", "warn", "error").get(i % 3), "file", "f" + i, "size", 30 * i, "content", "row " + i));
        }
        OpenSearchNode.write(indexManager, "timestamp", 1000, rows);
        querier = querier().build();
    }

    static ESBasicQuerier.Builder querier() throws Exception {
        return OpenSearchNode.querier(indexManager, "timestamp");
    }

    static List<Object> files(BasicResult result) {
        return result.getDocuments().stream().map(d -> d.getString("file")).collect(Collectors.toList());
    }

    /**
     * Counts matches of a subcondition inside the full window, so the assertions below read as
     * plain row counts.
     */
    static long count(BasicQuery.SubCondition condition) throws Exception {
        return querier.query(BasicQuery.builder().condition(new BasicQuery.Condition(BASE, BASE.plusSeconds(360), condition))
            .build()).getTotal();
    }

    @Test
    void searchesSortsAndPages() throws Exception {
        BasicQuery.Condition appA = new BasicQuery.Condition(BASE, BASE.plusSeconds(360), new FieldCond("app", "a"));
        BasicResult first = querier.query(BasicQuery.builder().condition(appA).limit(2)
            .sortBy(new String[] {"timestamp"}).sorterOrder(BasicQuery.SorterOrder.DESC).build());
        // App a holds f0, f2 and f4; descending by time with a limit of 2 gives f4 and f2, while
        // the total still counts all 3.
        assertEquals(List.of("f4", "f2"), files(first));
        assertEquals(3, first.getTotal());
        // The timestamp of the last document on the page, f2, becomes the search-after key, so the
        // next page holds only f0.
        Object[] after = {first.getDocuments().get(1).getLong("timestamp", 0)};
        assertEquals(List.of("f0"), files(querier.query(BasicQuery.builder().condition(appA).limit(2).after(after)
            .sortBy(new String[] {"timestamp"}).sorterOrder(BasicQuery.SorterOrder.DESC).build())));

        // Ascending, skipping one and taking one yields the second row, f1.
        assertEquals(List.of("f1"), files(querier.query(BasicQuery.builder().condition(ALL).skip(1).limit(1)
            .sortBy(new String[] {"timestamp"}).sorterOrder(BasicQuery.SorterOrder.ASC).build())));
        // Distinct on app collapses the six rows to one per value, a and b.
        assertEquals(2, querier.query(BasicQuery.builder().condition(ALL).distinctField("app").build()).getDocuments().size());

        // Only app and size are fetched, and timestamp and size are named as doc value fields. The
        // first row comes back with app a and size 0, but no timestamp, so the default -1 is
        // returned. Level was not fetched either, so its default "none" is returned.
        Document fetched = querier().docValueFields("timestamp", "size").build().query(BasicQuery.builder().condition(ALL)
            .limit(1).sortBy(new String[] {"timestamp"}).sorterOrder(BasicQuery.SorterOrder.ASC).fetchFields(new String[] {"app", "size"}).build()).getDocuments().get(0);
        assertEquals(List.of("a", 0L, -1L, "none"), List.of(fetched.getString("app"), fetched.getLong("size", -1),
            fetched.getLong("timestamp", -1), fetched.getString("level", "none")));

        // Each row sits in exactly one of the two shards, so the two shard-restricted totals add
        // up to 6.
        assertEquals(6, querier().shardIds(0).build().query(BasicQuery.builder().condition(ALL).build()).getTotal()
            + querier().shardIds(1).build().query(BasicQuery.builder().condition(ALL).build()).getTotal());
    }

    @Test
    void appliesEveryFieldAndBoolCondition() throws Exception {
        assertEquals(2, count(new FieldCond("level", "info")));
        // Sizes are 0, 30, 60, 90, 120 and 150. GTE 90 counts 90, 120 and 150 while GT 90 drops
        // 90; LTE 30 counts 0 and 30, LT 30 only 0.
        assertEquals(3, count(new FieldCond("size", Op.GTE, 90)));
        assertEquals(2, count(new FieldCond("size", Op.GT, 90)));
        assertEquals(2, count(new FieldCond("size", Op.LTE, 30)));
        assertEquals(1, count(new FieldCond("size", Op.LT, 30)));
        // Of 30, 60 and 90 only two are counted, so one end of BETWEEN is exclusive.
        assertEquals(2, count(new FieldCond("size", Op.BETWEEN, List.of(30, 90))));
        // Two info rows plus two warn rows make 4.
        assertEquals(4, count(new FieldCond("level", Op.IN, List.of("info", "warn"))));
        assertEquals(2, count(new FieldCond("level", Op.IN, List.of("warn"))));
        assertEquals(6, count(new FieldCond("file", Op.PREFIX, "f")));
        // Every content holds "row", yet only one row matches, so "3" must match too.
        assertEquals(1, count(new FieldCond("content", Op.MATCH, "row 3")));
        // AND of app b and info leaves only row 3; OR gives rows 1, 3, 5 plus 0, so 4.
        assertEquals(1, count(Bool.AND.newCond().add(new FieldCond("app", "b")).add(new FieldCond("level", "info"))));
        assertEquals(4, count(Bool.OR.newCond().add(new FieldCond("app", "b")).add(new FieldCond("level", "info"))));
        assertEquals(3, count(Bool.NOT.newCond().add(new FieldCond("app", "a"))));
        // NOT with two children excludes rows matching either, leaving the two error rows, 2 and
        // 5.
        assertEquals(2, count(Bool.NOT.newCond().add(new FieldCond("level", "info")).add(new FieldCond("level", "warn"))));
    }

    @Test
    void countsAndAggregatesPerMinute() throws Exception {
        // Spreading 360 000 ms over 3 buckets gives two-minute buckets, which is what the numbers
        // below bear out.
        TimeHistogramQuery query = TimeHistogramQuery.withAutoInterval(ALL, 360_000, 3);
        query.addAggregation(new Aggregation("size").addAggregator(Aggregator.COUNT).addAggregator(Aggregator.SUM)
            .addAggregator(Aggregator.AVG).addAggregator(Aggregator.MIN).addAggregator(Aggregator.MAX));
        HistogramResult<BasicBucket> result = querier.histogramByInterval(query);
        assertEquals(6, result.getTotal());
        // The bucket keyed at BASE + 120 s in epoch milliseconds holds rows 2 and 3, sizes 60 and
        // 90. That gives count 2, sum 150, average 75, minimum 60 and maximum 90.
        BasicBucket bucket = result.getBuckets().stream()
            .filter(b -> b.getKey().equals(Long.toString(BASE.plusSeconds(120).toEpochMilli()))).findFirst().get();
        assertEquals(List.of(2L, 2.0, 150.0, 75.0, 60.0, 90.0), List.of(bucket.getCount(),
            bucket.getAggregationResult("size", Aggregator.COUNT), bucket.getAggregationResult("size", Aggregator.SUM),
            bucket.getAggregationResult("size", Aggregator.AVG), bucket.getAggregationResult("size", Aggregator.MIN),
            bucket.getAggregationResult("size", Aggregator.MAX)));
    }

    @Test
    void countsPerRange() throws Exception {
        // Delimiters 30 and 100 give three buckets keyed by their lower bound. Size 0 falls below
        // 30; 30, 60 and 90 fall in the middle; 120 and 150 fall at 100 and above.
        HistogramResult<BasicBucket> result = querier.histogramByRange(new RangeHistogramQuery(ALL, "size", List.of(30L, 100L)));
        assertEquals(List.of("0:1", "30:3", "100:2"),
            result.getBuckets().stream().map(b -> b.getKey() + ":" + b.getCount()).collect(Collectors.toList()));
    }

    @Test
    void refusesMalformedConditions() {
        // IN needs a non-empty list and BETWEEN needs a list, so an empty list, a bare string and
        // a single number are all rejected.
        assertThrows(IllegalArgumentException.class,
            () -> ESBasicQuerier.toFieldQuery(new FieldCond("kind", Op.IN, List.of())));
        assertThrows(IllegalArgumentException.class,
            () -> ESBasicQuerier.toFieldQuery(new FieldCond("kind", Op.IN, "a")));
        assertThrows(IllegalArgumentException.class,
            () -> ESBasicQuerier.toFieldQuery(new FieldCond("size", Op.BETWEEN, 10L)));
        // With no delimiters the range histogram is rejected while the request is built, before
        // any client is involved.
        RangeHistogramQuery noDelimiters = new RangeHistogramQuery(ALL, "size", List.of());
        assertThrows(IllegalArgumentException.class,
            () -> ESBasicQuerier.builder().build().toSearchRequest(noDelimiters));
    }

}
