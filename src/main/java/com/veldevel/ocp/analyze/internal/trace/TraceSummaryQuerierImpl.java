/*
 * Searches trace summaries and builds time and elapsed-time histograms over them through the
 * shared BasicQuerier. Every entry point turns the TraceQuery condition into a
 * BasicQuery.Condition via toCondition, which ANDs a minimum elapsed filter with tag filters
 * grouped by tag name. queryTrace pages newest first by start timestamp and trace id and returns
 * the last summary's position. timeHistogram adds max, average and minimum elapsed per time
 * bucket, and elapsedHistogram counts summaries in elapsed ranges split at the given delimiters.
 */
package com.veldevel.ocp.analyze.internal.trace;

import com.google.common.collect.Lists;
import com.veldevel.ocp.analyze.service.basic.Aggregator;
import com.veldevel.ocp.analyze.service.basic.BasicBucket;
import com.veldevel.ocp.analyze.service.basic.BasicQuerier;
import com.veldevel.ocp.analyze.service.basic.BasicQuery;
import com.veldevel.ocp.analyze.service.basic.BasicQuery.BoolCond;
import com.veldevel.ocp.analyze.service.basic.BasicQuery.FieldCond;
import com.veldevel.ocp.analyze.service.basic.BasicQuery.Op;
import com.veldevel.ocp.analyze.service.basic.BasicResult;
import com.veldevel.ocp.analyze.service.basic.Document;
import com.veldevel.ocp.analyze.service.basic.HistogramResult;
import com.veldevel.ocp.analyze.service.basic.RangeHistogramQuery;
import com.veldevel.ocp.analyze.service.basic.TimeHistogramQuery;
import com.veldevel.ocp.analyze.service.common.Aggregation;
import com.veldevel.ocp.analyze.service.common.SearchPosition;
import com.veldevel.ocp.analyze.service.common.SearchResult;
import com.veldevel.ocp.analyze.service.common.TagEntry;
import com.veldevel.ocp.analyze.service.common.TimeBucket;
import com.veldevel.ocp.analyze.service.trace.ElapsedBucket;
import com.veldevel.ocp.analyze.service.trace.Span;
import com.veldevel.ocp.analyze.service.trace.TraceQuery;
import com.veldevel.ocp.analyze.service.trace.TraceQuery.Condition;
import com.veldevel.ocp.analyze.service.trace.TraceSummary;
import com.veldevel.ocp.analyze.service.trace.TraceSummaryQuerier;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class TraceSummaryQuerierImpl implements TraceSummaryQuerier {

    private final BasicQuerier basicQuerier;

    public TraceSummaryQuerierImpl(BasicQuerier basicQuerier) {
        this.basicQuerier = basicQuerier;
    }

    @Override
    public SearchResult<TraceSummary> queryTrace(TraceQuery query) throws Exception {
        BasicQuery basicQuery = toBasicQuery(query);
        BasicResult basicResult = basicQuerier.query(basicQuery);
        return toTraceSummaryResult(basicResult);
    }

    @Override
    public HistogramResult<TimeBucket> timeHistogram(Condition condition, int bucketCount)
            throws Exception {
        TimeHistogramQuery histogramByIntervalQuery = toTimeHistogramQuery(condition,
            bucketCount);
        HistogramResult<BasicBucket> basic =
            basicQuerier.histogramByInterval(histogramByIntervalQuery);
        // Each bucket is converted with the interval that withAutoInterval chose, read back from
        // the query, so bucket times line up with what the backend used.
        return new HistogramResult<TimeBucket>(
            basic.getBuckets().stream().map(
                b -> TimeBucket.fromBasicBucket(b, histogramByIntervalQuery.getTimestampInterval()))
                .collect(Collectors.toList()),
            basic.getTotal());
    }

    /**
     * Boundaries used when the caller passes null, each ten times the previous, from 100 to
     * 10,000,000 in the unit of the elapsed field.
     */
    static final List<Long> DEFAULT_ELAPSED_DELIMITERS =
        Arrays.asList(100L, 1000L, 10000L, 100000L, 1000000L, 10000000L);

    @Override
    public HistogramResult<ElapsedBucket> elapsedHistogram(Condition condition,
            List<Long> delimiters) throws Exception {
        final List<Long> finalDelimiters;
        // Only null selects the defaults; an empty list is passed through as given.
        if (delimiters == null) {
            finalDelimiters = DEFAULT_ELAPSED_DELIMITERS;
        } else {
            finalDelimiters = delimiters;
        }

        RangeHistogramQuery histogramByRangeQuery =
            toElapsedRangeHistogramQuery(condition, finalDelimiters);
        HistogramResult<BasicBucket> basic =
            basicQuerier.histogramByRange(histogramByRangeQuery);
        // The same delimiter list goes to every ElapsedBucket, so each bucket is read against the
        // boundaries the query used.
        return new HistogramResult<ElapsedBucket>(
            basic.getBuckets().stream()
                .map(b -> ElapsedBucket.fromBasicBucket(b, finalDelimiters))
                .collect(Collectors.toList()),
            basic.getTotal());
    }

    static TimeHistogramQuery toTimeHistogramQuery(Condition condition, int bucketCount) {
        // The window length in milliseconds and the bucket count set the interval; a 10-minute
        // window with 20 buckets passes 600,000 and 20.
        Duration duration = Duration.between(condition.getStartTime(), condition.getEndTime());
        TimeHistogramQuery ret = TimeHistogramQuery.withAutoInterval(
            toCondition(condition), duration.toMillis(), bucketCount);
        // Each time bucket also carries max, avg and min of elapsed, added after the interval
        // query is built.
        ret.addAggregation(new Aggregation("elapsed")
            .addAggregator(Aggregator.MAX)
            .addAggregator(Aggregator.AVG)
            .addAggregator(Aggregator.MIN));
        return ret;
    }

    static RangeHistogramQuery toElapsedRangeHistogramQuery(Condition condition,
            List<Long> delimiters) {
        return new RangeHistogramQuery(
            toCondition(condition),
            "elapsed",
            delimiters);
    }

    static BasicQuery.Condition toCondition(Condition condition) {
        return new BasicQuery.Condition(condition.getStartTime(),
            condition.getEndTime(), toBoolCond(condition));
    }

    static BasicQuery toBasicQuery(TraceQuery query) {
        Condition cond = query.getCondition();
        SearchPosition startPosition = query.getStartPosition();
        Object[] after = null;
        // A null start position requests the first page; otherwise its values become the
        // search-after keys.
        if (startPosition != null) {
            after = startPosition.toArray();
        }
        // startTs then traceId, both descending, is the order that the position built in
        // toTraceSummaryResult resumes from.
        return BasicQuery.builder()
            .condition(toCondition(cond))
            .after(after)
            .limit(query.getLimit())
            .sortBy(new String[] {"startTs", "traceId"})
            .sorterOrder(BasicQuery.SorterOrder.DESC)
            .build();
    }

    static BasicQuery.BoolCond toBoolCond(Condition cond) {
        if (cond == null) {
            throw new IllegalArgumentException("missing condition");
        }
        BoolCond root = BasicQuery.Bool.AND.newCond();
        // A minimum of 0 or less adds no elapsed filter.
        if (cond.getMinElapsedUs() > 0) {
            root.add(new FieldCond("elapsed", Op.GTE, cond.getMinElapsedUs()));
        }
        final List<TagEntry> tagConditions = cond.getTagConditions();
        if (tagConditions != null) {
            // Tag conditions with the same name become one IN condition over their document
            // strings, and different names are ANDed. Two tags named env and one named region
            // require one of the env strings and the region string.
            final Map<String, List<String>> tagCondValues = new TreeMap<>();

            for (TagEntry tagCondition : tagConditions) {
                tagCondValues.computeIfAbsent(tagCondition.getName(), k -> new ArrayList<>())
                    .add(tagCondition.toDocumentString());
            }

            tagCondValues.forEach((name, values) -> {
                root.add(new FieldCond("tags", Op.IN, values));
            });
        }
        return root;
    }

    static SearchResult<TraceSummary> toTraceSummaryResult(BasicResult basicResult) {
        List<TraceSummary> traceSummaries = new ArrayList<>(basicResult.getDocuments().size());
        for (Document document : basicResult.getDocuments()) {
            traceSummaries.add(fromDocument(document));
        }
        SearchPosition pos = null;
        if (traceSummaries.size() > 0) {
            TraceSummary last = traceSummaries.get(traceSummaries.size() - 1);
            // The start time is converted back to microseconds to match the startTs sort key,
            // paired with traceId as the second key. An empty page leaves the position null.
            pos = new SearchPosition(Span.instantToTimestampUs(last.getStartTime()),
                last.getTraceId());
        }
        return new SearchResult<>(traceSummaries, basicResult.getTotal(), pos);
    }

    static TraceSummary fromDocument(Document document) {
        // Missing numeric fields default to 0. The tags are a Guava Lists.transform view, so each
        // string is parsed when it is accessed rather than up front.
        return TraceSummary.builder(
            document.getString("traceId"))
            .startTime(Span.instantFromTimestampUs(document.getLong("startTs", 0L)))
            .endTime(Span.instantFromTimestampUs(document.getLong("endTs", 0L)))
            .elapsedUs(document.getLong("elapsed", 0L))
            .tags(Lists.transform(
                document.getList("tags", Collections.emptyList()),
                    tag -> TagEntry.fromDocumentString((String) tag)))
            .driverElapsedUs(document.getLong("driverElapsed", 0L))
            .proxyElapsedUs(document.getLong("proxyElapsed", 0L))
            .obElapsedUs(document.getLong("obElapsed", 0L))
            .driverSpanId(document.getString("driverSpanId"))
            .proxySpanId(document.getString("proxySpanId"))
            .obSpanId(document.getString("obSpanId"))
            .build();
    }

}
