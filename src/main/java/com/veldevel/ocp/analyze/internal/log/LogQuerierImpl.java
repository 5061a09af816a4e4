/*
 * Turns log searches into generic basic queries and maps the returned documents back into Log
 * objects. query builds a BasicQuery from the LogQuery condition, runs it on the shared
 * BasicQuerier and converts the documents. timeHistogram reuses the same filter conversion to
 * request a time histogram instead. Searches sort newest first by timestamp, and the returned
 * SearchPosition holds the last log's timestamp, so a later call can pass it back to continue
 * after that log.
 */
package com.veldevel.ocp.analyze.internal.log;

import com.veldevel.ocp.analyze.service.basic.BasicBucket;
import com.veldevel.ocp.analyze.service.basic.BasicQuerier;
import com.veldevel.ocp.analyze.service.basic.BasicQuery;
import com.veldevel.ocp.analyze.service.basic.BasicQuery.BoolCond;
import com.veldevel.ocp.analyze.service.basic.BasicQuery.FieldCond;
import com.veldevel.ocp.analyze.service.basic.BasicResult;
import com.veldevel.ocp.analyze.service.basic.Document;
import com.veldevel.ocp.analyze.service.basic.HistogramResult;
import com.veldevel.ocp.analyze.service.basic.TimeHistogramQuery;
import com.veldevel.ocp.analyze.service.common.SearchPosition;
import com.veldevel.ocp.analyze.service.common.SearchResult;
import com.veldevel.ocp.analyze.service.common.TagEntry;
import com.veldevel.ocp.analyze.service.log.Log;
import com.veldevel.ocp.analyze.service.log.LogQuerier;
import com.veldevel.ocp.analyze.service.log.LogQuery;
import com.veldevel.ocp.analyze.service.log.LogQuery.Condition;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LogQuerierImpl implements LogQuerier {

    /**
     * Backend that runs every query and histogram built here; this class only converts requests
     * and results.
     */
    private final BasicQuerier basicQuerier;

    public LogQuerierImpl(BasicQuerier basicQuerier) {
        this.basicQuerier = basicQuerier;
    }

    @Override
    public SearchResult<Log> query(LogQuery query) throws Exception {
        BasicQuery basicQuery = toBasicQuery(query);
        BasicResult basicResult = basicQuerier.query(basicQuery);
        return fromBasicResult(basicResult);
    }

    @Override
    public HistogramResult<BasicBucket> timeHistogram(Condition condition, int bucketCount)
            throws Exception {
        TimeHistogramQuery histogramByIntervalQuery = toTimeHistogram(condition, bucketCount);
        return basicQuerier.histogramByInterval(histogramByIntervalQuery);
    }

    static TimeHistogramQuery toTimeHistogram(Condition condition, int bucketCount) {
        BasicQuery.Condition basicCond = new BasicQuery.Condition(condition.getStartTime(),
            condition.getEndTime(), toBoolCond(condition));
        // The interval comes from the window length in milliseconds and the requested bucket
        // count; a one-hour window with 60 buckets passes 3,600,000 and 60.
        Duration duration = Duration.between(condition.getStartTime(), condition.getEndTime());
        return TimeHistogramQuery.withAutoInterval(basicCond, duration.toMillis(), bucketCount);
    }

    static BasicQuery toBasicQuery(LogQuery query) {
        Condition cond = query.getCondition();

        // Only the condition is required; a null start position requests the first page.
        if (cond == null) {
            throw new IllegalArgumentException("missing condition");
        }
        BoolCond root = toBoolCond(cond);
        SearchPosition startPosition = query.getStartPosition();
        Object[] after = null;
        // The position holds the single timestamp key written by fromBasicResult, which matches
        // the one-field sortBy below, so paging resumes after the last returned log.
        if (startPosition != null) {
            after = startPosition.toArray();
        }
        return BasicQuery.builder()
            .condition(new BasicQuery.Condition(cond.getStartTime(), cond.getEndTime(), root))
            .limit(query.getLimit())
            .after(after)
            .sortBy(new String[] {"timestamp"})
            .sorterOrder(BasicQuery.SorterOrder.DESC)
            .build();
    }

    /**
     * All filters are ANDed under one root. Null or empty app, file, level, tag and keyword inputs
     * add nothing, so a condition with only a time range yields an AND with no children.
     */
    private static BasicQuery.BoolCond toBoolCond(Condition cond) {
        BoolCond root = BasicQuery.Bool.AND.newCond();
        if (cond.getApp() != null) {
            root.add(new FieldCond("app", cond.getApp()));
        }
        if (cond.getFiles() != null && !cond.getFiles().isEmpty()) {
            root.add(
                new FieldCond("file", BasicQuery.Op.IN, cond.getFiles()));
        }
        if (cond.getLevels() != null && !cond.getLevels().isEmpty()) {
            root.add(new FieldCond("level", BasicQuery.Op.IN, cond.getLevels()));
        }
        if (cond.getTagConditions() != null) {
            // Tag conditions with the same name become one IN condition over their document
            // strings, and different names are ANDed. Two tags named env and one named region
            // require one of the env strings and the region string. The TreeMap keeps the added
            // conditions in name order.
            final Map<String, List<String>> tagCondValues = new TreeMap<>();

            for (TagEntry tagCondition : cond.getTagConditions()) {
                tagCondValues.computeIfAbsent(tagCondition.getName(), k -> new ArrayList<>())
                    .add(tagCondition.toDocumentString());
            }

            tagCondValues.forEach((name, values) -> {
                root.add(new FieldCond("tags", BasicQuery.Op.IN, values));
            });
        }
        if (cond.getKeywords() != null && cond.getKeywords().size() > 0) {
            // Every keyword must match within the same field. For keywords [a, b] the filter is
            // (content a AND content b) OR (error a AND error b), so a log with a only in content
            // and b only in error does not match.
            BoolCond contentCond = BasicQuery.Bool.AND.newCond();
            BoolCond errorCond = BasicQuery.Bool.AND.newCond();
            for (String keyword : cond.getKeywords()) {
                contentCond.add(new FieldCond("content", BasicQuery.Op.MATCH, keyword));
                errorCond.add(new FieldCond("error", BasicQuery.Op.MATCH, keyword));
            }
            root.add(BasicQuery.Bool.OR.newCond().add(contentCond).add(errorCond));
        }
        return root;
    }

    static SearchResult<Log> fromBasicResult(BasicResult result) {
        List<Document> docs = result.getDocuments();
        // An empty page returns SearchResult.empty() and carries no resume position.
        if (docs.isEmpty()) {
            return SearchResult.empty();
        }
        List<Log> logs = new ArrayList<>(docs.size());

        Log log = null;
        for (Document doc : docs) {
            log = fromDocument(doc);
            logs.add(log);
        }
        // After the loop, log is the last document in the backend's order, and its microsecond
        // timestamp becomes the resume key.
        SearchPosition position = new SearchPosition();
        position.add(log.getTimestampUs());
        return new SearchResult<>(logs, result.getTotal(), position);
    }

    static Log fromDocument(Document doc) {
        Log ret = new Log();
        ret.setApp(doc.getString("app", ""));
        ret.setFile(doc.getString("file", ""));
        // Missing fields fall back to defaults: empty strings for app and file, and info for
        // level.
        ret.setLevel(doc.getString("level", "info"));
        Long timestamp = doc.get("timestamp", 0L);
        // The stored timestamp is in microseconds. For example, 1,500,000 gives 1 second plus
        // 500,000 × 1000 = 500,000,000 nanoseconds, that is 1.5 s after the epoch.
        Instant logTime =
            Instant.ofEpochSecond(timestamp / 1000000, timestamp % 1000000 * 1000);
        ret.setLogTime(logTime);
        List<String> tagStrs = doc.getList("tags", Collections.emptyList());
        List<TagEntry> tags = new ArrayList<>(tagStrs.size());
        for (String s : tagStrs) {
            tags.add(TagEntry.fromDocumentString(s));
        }
        ret.setTags(tags);
        ret.setContent(doc.getString("content", ""));
        // Unlike the other string fields, error is read without a default.
        ret.setError(doc.getString("error"));
        return ret;
    }

}
