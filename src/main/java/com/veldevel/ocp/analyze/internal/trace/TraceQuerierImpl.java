/*
 * Looks up traces and spans and runs span searches through the shared BasicQuerier, converting
 * stored documents into Span and Trace objects. One span may be stored as several documents.
 * spanListFromDocuments groups them by trace and span id, and spanFromDocuments merges each group
 * into one Span. Single-trace and single-span lookups search a window ending now and reaching back
 * dataLifetime. querySpan uses the caller's time range, pages newest first by start time and span
 * id, and returns the last span's position for the next page.
 */
package com.veldevel.ocp.analyze.internal.trace;

import com.veldevel.ocp.analyze.service.basic.BasicQuerier;
import com.veldevel.ocp.analyze.service.basic.BasicQuery;
import com.veldevel.ocp.analyze.service.basic.BasicQuery.Bool;
import com.veldevel.ocp.analyze.service.basic.BasicQuery.BoolCond;
import com.veldevel.ocp.analyze.service.basic.BasicQuery.Condition;
import com.veldevel.ocp.analyze.service.basic.BasicQuery.FieldCond;
import com.veldevel.ocp.analyze.service.basic.BasicQuery.Op;
import com.veldevel.ocp.analyze.service.basic.BasicResult;
import com.veldevel.ocp.analyze.service.basic.Document;
import com.veldevel.ocp.analyze.service.common.SearchPosition;
import com.veldevel.ocp.analyze.service.common.SearchResult;
import com.veldevel.ocp.analyze.service.common.TagEntry;
import com.veldevel.ocp.analyze.service.trace.Span;
import com.veldevel.ocp.analyze.service.trace.SpanQuery;
import com.veldevel.ocp.analyze.service.trace.StoredEntry;
import com.veldevel.ocp.analyze.service.trace.Trace;
import com.veldevel.ocp.analyze.service.trace.TraceQuerier;
import com.veldevel.ocp.analyze.service.trace.TraceQuery;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TraceQuerierImpl implements TraceQuerier {

    /**
     * Upper bound on documents fetched for one trace; a trace with more stored documents is built
     * only from those returned under this limit.
     */
    public static final int MAX_TRACE_SPANS = 10000;

    private static final List<Long> DEFAULT_ELAPSED_DELIMITERS =
        Arrays.asList(100L, 1000L, 10000L, 100000L, 10000L, 100000L);

    private final BasicQuerier basicQuerier;

    /**
     * How far back getTrace and getSpan look; defaults to 14 days and can be replaced through
     * setDataLifetime.
     */
    private Duration dataLifetime = Duration.ofDays(14);

    public TraceQuerierImpl(BasicQuerier basicQuerier) {
        this.basicQuerier = basicQuerier;
    }

    public void setDataLifetime(Duration dataLifetime) {
        this.dataLifetime = dataLifetime;
    }

    @Override
    public Trace getTrace(String traceId) throws Exception {
        BasicQuery basicQuery = traceBasicQuery(traceId);
        BasicResult basicResult = basicQuerier.query(basicQuery);

        List<Document> documents = basicResult.getDocuments();
        // A trace with no documents in the window is reported as null rather than as an empty
        // Trace.
        if (documents.isEmpty()) {
            return null;
        }
        return traceFromDocuments(documents);
    }

    private BasicQuery traceBasicQuery(String traceId) {
        return traceBasicQuery(traceId, System.currentTimeMillis());
    }

    /**
     * Overload that takes the window end explicitly, so the window can be computed for a fixed
     * time. With the default 14 days, it spans tsTo minus 1,209,600,000 ms up to tsTo.
     */
    BasicQuery traceBasicQuery(String traceId, long tsTo) {
        long tsFrom = tsTo - dataLifetime.toMillis();
        return BasicQuery.builder()
            .condition(
                new Condition(tsFrom, tsTo, new FieldCond("traceId",
                    traceId)))
            .sorterOrder(BasicQuery.SorterOrder.ASC)
            .limit(MAX_TRACE_SPANS)
            .build();

    }

    @Override
    public Span getSpan(String traceId, String spanId) throws Exception {
        BasicQuery basicQuery = spanBasicQuery(traceId, spanId);
        BasicResult basicResult = basicQuerier.query(basicQuery);

        List<Document> documents = basicResult.getDocuments();
        // No document for the pair yields null, as in getTrace.
        if (documents.isEmpty()) {
            return null;
        }
        return spanFromDocuments(documents);
    }

    private BasicQuery spanBasicQuery(String traceId, String spanId) {
        return spanBasicQuery(traceId, spanId, System.currentTimeMillis());
    }

    /**
     * Both ids must match. Up to 100 documents stored for that span are fetched and merged by
     * spanFromDocuments, with no sort key set.
     */
    BasicQuery spanBasicQuery(String traceId, String spanId, long tsTo) {
        long tsFrom = tsTo - dataLifetime.toMillis();
        return BasicQuery.builder()
            .condition(
                new Condition(tsFrom, tsTo,
                    Bool.AND.newCond()
                        .add(new FieldCond("traceId", traceId))
                        .add(new FieldCond("spanId", spanId))
                ))
            .limit(100)
            .build();

    }

    @Override
    public SearchResult<Span> querySpan(SpanQuery query) throws Exception {
        BasicQuery basicQuery = toBasicQuery(query);
        BasicResult basicResult = basicQuerier.query(basicQuery);
        return fromBasicResult(basicResult);
    }

    /**
     * Carries over only the time range, minimum elapsed and tag conditions; kind and trace id
     * filters are not set here, and position and limit pass through unchanged.
     */
    static SpanQuery toSpanQuery(TraceQuery query) {
        TraceQuery.Condition traceCondition = query.getCondition();
        SpanQuery.Condition spanCondition = new SpanQuery.Condition(traceCondition.getStartTime(),
            traceCondition.getEndTime());
        spanCondition.minElapsed(traceCondition.getMinElapsedUs());
        spanCondition.tags(traceCondition.getTagConditions());
        return new SpanQuery(spanCondition, query.getStartPosition(), query.getLimit());
    }

    static SearchResult<Span> fromBasicResult(BasicResult basicResult) {
        List<Document> documents = basicResult.getDocuments();
        List<Span> spans = spanListFromDocuments(documents);
        SearchPosition pos = null;
        // The position pairs the last span's start timestamp with its span id, the same two keys
        // as toBasicQuery's sortBy, so passing it back resumes after that span. An empty page
        // leaves the position null.
        if (spans.size() > 0) {
            Span lastSpan = spans.get(spans.size() - 1);
            pos = new SearchPosition(lastSpan.getStartTimestamp(), lastSpan.getSpanId());
        }
        return new SearchResult<>(spans, basicResult.getTotal(), pos);
    }

    static BasicQuery toBasicQuery(SpanQuery query) {
        SpanQuery.Condition cond = query.getCondition();
        BoolCond root = toBoolCond(cond);
        SearchPosition startPosition = query.getStartPosition();
        Object[] after = null;
        if (startPosition != null) {
            after = startPosition.toArray();
        }
        // startTs then spanId, both descending, give the order that spanListFromDocuments restores
        // and that the position in fromBasicResult resumes from.
        return BasicQuery.builder()
            .condition(new BasicQuery.Condition(cond.getStartTime(), cond.getEndTime(), root))
            .after(after)
            .limit(query.getLimit())
            .sortBy(new String[] {"startTs", "spanId"})
            .sorterOrder(BasicQuery.SorterOrder.DESC)
            .build();
    }

    private static boolean isEmptyList(Collection<?> s) {
        return s == null || s.isEmpty();
    }

    static BoolCond toBoolCond(SpanQuery.Condition cond) {
        if (cond == null) {
            throw new IllegalArgumentException("missing condition");
        }
        BoolCond root = Bool.AND.newCond();
        // kind and traceId filters are skipped when null or empty. minElapsed applies only when
        // positive, so 0 turns that filter off.
        if (!isEmptyList(cond.getKind())) {
            root.add(new FieldCond("kind", Op.IN, cond.getKind()));
        }
        if (cond.getMinElapsed() > 0) {
            root.add(new FieldCond("elapsed", Op.GTE, cond.getMinElapsed()));
        }
        if (!isEmptyList(cond.getTraceId())) {
            root.add(new FieldCond("traceId", Op.IN, cond.getTraceId()));
        }
        if (cond.getTagConditions() != null) {
            // Tags sharing a name are alternatives inside one IN condition; distinct names each
            // add their own condition, and all of them must hold.
            final Map<String, List<String>> tagCondValues = new TreeMap<>();

            for (TagEntry tagCondition : cond.getTagConditions()) {
                tagCondValues.computeIfAbsent(tagCondition.getName(), k -> new ArrayList<>())
                    .add(tagCondition.toDocumentString());
            }

            tagCondValues.forEach((name, values) -> {
                root.add(new FieldCond("tags", Op.IN, values));
            });
        }
        return root;
    }

    static Trace traceFromDocuments(List<Document> docs) {
        List<Span> spans = spanListFromDocuments(docs);
        return Trace.fromSpans(spans);
    }

    /**
     * Sorts the given list in place so that all documents of one span are adjacent, then cuts it
     * into runs that share the same traceId-spanId key.
     */
    static List<Span> spanListFromDocuments(List<Document> docs) {
        // Group multiple versions of the same span
        docs.sort(Comparator.comparing((Document d) -> d.getString("spanId", ""))
            .thenComparing(d -> d.getString("traceId", "")));

        List<Span> spans = new ArrayList<>();

        int start = 0;
        int end = 0;

        String prevId = null;

        for (Document doc : docs) {
            String spanId = doc.getString("spanId", "");
            String traceId = doc.getString("traceId", "");
            String id = traceId + "-" + spanId;
            // A run closes when the key changes. For keys A, A, B, the third document closes
            // subList(0, 2) and moves start to 2. The flush after the loop then adds subList(2,
            // 3).
            if (prevId != null && !prevId.equals(id)) {
                List<Document> spanDocs = docs.subList(start, end);
                spans.add(spanFromDocuments(spanDocs));
                start = end;
            }
            prevId = id;
            end++;
        }

        // Flushes the final run, which the loop never closes. For an empty list, start and end are
        // both 0, so no span is added.
        if (end > start) {
            List<Document> spanDocs = docs.subList(start, end);
            spans.add(spanFromDocuments(spanDocs));
        }

        // The final order is newest start time first, then span id descending, the order that
        // toBasicQuery pages in, independent of the grouping sort above.
        spans.sort(Comparator.comparing(Span::getStartTime).thenComparing(Span::getSpanId).reversed());

        return spans;
    }

    static Span spanFromDocuments(List<Document> docs) {
        // Merge multi versions

        Span ret = new Span();

        // Each group holds at least one document, so an empty list is a caller error.
        if (docs.isEmpty()) {
            throw new IllegalArgumentException("empty docs");
        }

        // Tags and stored strings are deduplicated separately, so a stored string equal to a tag
        // string is still kept.
        HashSet<String> deDup = new HashSet<>();
        HashSet<String> storedDeDup = new HashSet<>();

        // Documents are applied in list order. traceId and spanId are overwritten by every
        // document, while parentId, start, end and kind change only for non-empty or positive
        // values, so the last document that carries one wins.
        for (Document doc : docs) {
            ret.traceId(doc.getString("traceId"));

            ret.spanId(doc.getString("spanId"));

            String parentId = doc.getString("parentId", "");

            if (!parentId.isEmpty()) {
                ret.parentId(parentId);
            }

            long startTs = doc.getLong("startTs", 0L);
            if (startTs > 0) {
                ret.startTimestamp(startTs);
            }

            long endTs = doc.getLong("endTs", 0L);
            if (endTs > 0) {
                ret.endTimestamp(endTs);
            }

            String kind = doc.getString("kind", "");
            if (!kind.isEmpty()) {
                ret.kind(kind);
            }

            List<String> tagStrs = doc.getList("tags", Collections.emptyList());
            // The lists are created on the first document only and extended by later ones, so tags
            // and stored entries from every version accumulate.
            if (ret.getTags() == null) {
                ret.tags(new ArrayList<>(tagStrs.size()));
            }
            List<TagEntry> tags = ret.getTags();
            for (String tagStr : tagStrs) {
                // Duplicates are detected on the raw document string, before it is parsed into a
                // TagEntry.
                if (deDup.add(tagStr)) {
                    tags.add(TagEntry.fromDocumentString(tagStr));
                }
            }

            List<String> storedStrs = doc.getList("stored", Collections.emptyList());
            if (ret.getStored() == null) {
                ret.stored(new ArrayList<>(storedStrs.size()));
            }
            List<StoredEntry> stored = ret.getStored();
            for (String storedStr : storedStrs) {
                if (storedDeDup.add(storedStr)) {
                    stored.add(StoredEntry.fromString(storedStr));
                }
            }
        }

        return ret;
    }
}
