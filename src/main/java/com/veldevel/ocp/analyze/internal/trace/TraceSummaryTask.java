/*
 * Builds trace summaries for a moving time window. schedule picks the window from the stored
 * lastTime and roundInterval. doProcess then pages through spans of the com_query_process and
 * ps_execute kinds and groups each page into a Batch keyed by trace id. Each batch is enriched
 * with obclient, jdbc, proxy and compile spans from a wider window and handed to the writer. The
 * lock lets only one round run at a time, and a round's returned instant becomes the next window's
 * start.
 */
package com.veldevel.ocp.analyze.internal.trace;

import com.veldevel.ocp.analyze.service.basic.BasicWriter;
import com.veldevel.ocp.analyze.service.common.SearchPosition;
import com.veldevel.ocp.analyze.service.common.SearchResult;
import com.veldevel.ocp.analyze.service.trace.Span;
import com.veldevel.ocp.analyze.service.trace.SpanQuery;
import com.veldevel.ocp.analyze.service.trace.TraceQuerier;
import com.veldevel.ocp.analyze.service.trace.TraceSummary;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TraceSummaryTask {
    private final String taskName;
    private final TraceQuerier traceQuerier;
    private final BasicWriter<TraceSummary> traceSummaryWriter;
    /**
     * Used twice per round: as the lag of endTime behind now, and as the window length when no
     * lastTime is stored yet.
     */
    private Duration roundInterval = Duration.ofMinutes(1);
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Start of the next window. It is written only inside schedule while the lock is held, and it
     * is volatile so a thread entering a later round reads the latest value.
     */
    volatile Instant lastTime;

    // map: traceId -> TraceSummary.Builder
    static class Batch {
        /**
         * A TreeMap keeps the builders ordered by trace id, so toTraceSummaries emits summaries in
         * that order.
         */
        Map<String, TraceSummary.Builder> builders = new TreeMap<>();

        public Batch() {
        }

        public Collection<String> getTraceIds() {
            return builders.keySet();
        }

        /**
         * Creates the builder from the trace id on first request, so callers get one shared
         * builder per trace id.
         */
        public TraceSummary.Builder getBuilder(String traceId) {
            // auto create
            return builders.computeIfAbsent(traceId, TraceSummary::builder);
        }

        public int size() {
            return builders.size();
        }

        /**
         * Swaps in a new map instead of emptying the old one, so a key set returned earlier by
         * getTraceIds still holds the previous ids.
         */
        public void clear() {
            builders = new TreeMap<>();
        }

        public Collection<TraceSummary> toTraceSummaries() {
            return builders.values().stream().map(TraceSummary.Builder::build).collect(Collectors.toList());
        }
    }

    public TraceSummaryTask(String name, TraceQuerier traceQuerier, BasicWriter<TraceSummary> traceSummaryWriter) {
        this.taskName = name;
        this.traceQuerier = traceQuerier;
        this.traceSummaryWriter = traceSummaryWriter;
    }

    public void setRoundInterval(Duration roundInterval) {
        this.roundInterval = roundInterval;
    }

    /**
     * One Batch is reused for every page and refilled per page, so the consumer sees one page of
     * traces at a time. The result comes from the first non-empty page only. If a query fails, the
     * method returns what it has so far (null if the first page failed), and pages already
     * consumed stay processed.
     */
    Instant queryBasicTraceSummaries(Instant startTime, Instant endTime, Consumer<Batch> summariesConsumer) {

        SearchPosition position = null;
        Batch batch = new Batch();
        Instant lastTime = null;

        do {
            SpanQuery query = traceSpanQuery(startTime, endTime, position);
            SearchResult<Span> spanResult;
            try {
                spanResult = traceQuerier.querySpan(query);
                log.info("queryBasicTraceSummaries, task: {}, size: {}", taskName, spanResult.getContent().size());
            } catch (Exception e) {
                log.warn("query span got exception. task: {}", taskName, e);
                return lastTime;
            }
            if (spanResult.getContent().size() == 0) {
                break;
            }
            if (lastTime == null) {
                lastTime = extractLastTime(spanResult);
            }
            batch.clear();
            spanResultToTraceSummaries(spanResult, batch);
            summariesConsumer.accept(batch);
            position = spanResult.getEndPosition();
        } while (position != null);
        return lastTime;
    }

    /**
     * For example, a first span starting at 12:08:00.000000 yields 12:08:00.000001, so the next
     * window starts just after it.
     */
    static Instant extractLastTime(SearchResult<Span> spanResult) {
        if (spanResult.getContent().size() == 0) {
            return null;
        }
        // first span's start time, plus one microsecond
        return spanResult.getContent().get(0).getStartTime().plusNanos(1000L);
    }

    static void spanResultToTraceSummaries(SearchResult<Span> spanResult, Batch batch) {
        for (Span span : spanResult.getContent()) {
            // Spans without a positive end timestamp are skipped, so a trace made only of such
            // spans never enters the batch.
            if (span.getEndTimestamp() <= 0) {
                continue;
            }
            batch.getBuilder(span.getTraceId())
                    .applySummarySpan(span)
                    .applyRequiredTagsFromSpan(span);
        }
    }

    SpanQuery traceSpanQuery(Instant startTime, Instant endTime, SearchPosition position) {
        SpanQuery.Condition condition = new SpanQuery.Condition(startTime, endTime)
                .kind("com_query_process", "ps_execute")
                .withTag("sys", "0")
                // minimum elapsed: 0us
                .minElapsed(0L);
        // Pages hold 500 spans. Any elapsed time is allowed, and only spans tagged sys=0 match.
        return new SpanQuery(condition, position, 500);
    }

    /**
     * A failed query stops paging but keeps the spans already applied. The caller still writes the
     * batch afterwards.
     */
    void applyRelatedSpans(Batch batch, Instant startTime, Instant endTime) {
        SearchPosition position = null;

        log.info("applyRelatedSpans start. task: {}, startTime: {}, endTime: {}", taskName, startTime, endTime);

        do {
            log.info("applyRelatedSpans round start. task: {}, startTime: {}, endTime: {}, position: {}", taskName, startTime, endTime, position);
            SpanQuery query = relatedSpanQuery(batch, startTime, endTime, position);
            try {
                SearchResult<Span> spanResult = traceQuerier.querySpan(query);
                position = spanResult.getEndPosition();
                applySpanResult(batch, spanResult.getContent());
                log.info("applyRelatedSpans round end. task: {}, startTime: {}, endTime: {}, position: {}, size: {}",
                    taskName, startTime, endTime, position, spanResult.getContent().size());
            } catch (Exception e) {
                log.warn("applyRelatedSpans got exception, task: {}", taskName, e);
                break;
            }
        } while (position != null);

        log.info("applyRelatedSpans end. task: {}", taskName);
    }

    static void applySpanResult(Batch batch, Collection<Span> spans) {
        for (Span span : spans) {
            String traceId = span.getTraceId();
            if (traceId == null) {
                continue;
            }
            if (isSysTenant(span)) {             // 过滤 sys tenant 的span
                continue;
            }
            TraceSummary.Builder traceSummary = batch.getBuilder(traceId);
            if (traceSummary == null) {
                continue;
            }
            traceSummary
                    .applySummarySpan(span)
                    .applyRequiredTagsFromSpan(span);
        }
    }

    static boolean isSysTenant(Span span) {
        if (span.getTags() == null) {
            return false;
        }
        return span.getTags().stream()
                .filter(t -> t.getName().equals("tenant"))
                .anyMatch(t -> {
                    try {
                        long tenantId = Long.parseLong(t.getValue());
                        // Tenant "0" or "3" counts as sys and "4" does not. A value that fails to
                        // parse makes that tag not match.
                        return tenantId == 0 || tenantId % 2 == 1;    // sys租户 id 为0，或单数
                    } catch (Exception e) {
                        return false;
                    }
                });
    }

    static SpanQuery relatedSpanQuery(Batch batch, Instant startTime, Instant endTime, SearchPosition position) {
        Collection<String> traceIds = batch.getTraceIds();
        SpanQuery.Condition condition = new SpanQuery.Condition(startTime, endTime)
                .traceId(traceIds)
                .kind("obclient", "oceanbase_jdbc", "ob_proxy", "sql_compile")
                .withTag("sys", "0");
        // The page size grows with the batch: a batch of 3 traces asks for 150 spans per page.
        return new SpanQuery(condition, position, traceIds.size() * 50);
    }

    void writeTraceSummaries(Collection<TraceSummary> traceSummaries) {
        try {
            traceSummaryWriter.write(traceSummaries);
        } catch (Exception e) {
            // The wrapped exception escapes the batch consumer and the whole round, so schedule
            // leaves lastTime unchanged and the same window is retried.
            throw new RuntimeException("failed to write traceSummaries. task: " + taskName, e);
        }
    }

    public void run(Instant now) {
        schedule(now, this::doProcess);
    }

    void schedule(Instant now, BiFunction<Instant, Instant, Instant> func) {
        // If a round is already running, this call returns at once instead of waiting.
        if (!lock.tryLock()) {
            return;
        }
        try {
            Instant lastTime = this.lastTime;
            Instant endTime = now.minus(roundInterval);
            // With a 1-minute interval, now 12:10 and no lastTime, the window is 12:08 to 12:09. A
            // stored lastTime of 12:09:30 is after that endTime, so the round is skipped.
            Instant startTime = lastTime != null ? lastTime : endTime.minus(roundInterval);

            // endTime 早于 startTime 时跳过本轮
            if (endTime.isBefore(startTime)) {
                return;
            }

            lastTime = func.apply(startTime, endTime);

            // A null result keeps the old start, so the next round covers the same window again.
            if (lastTime != null) {
                this.lastTime = lastTime;
            }

        } finally {
            lock.unlock();
        }
    }

    Instant doProcess(Instant startTime, Instant endTime) {
        log.info("run TraceSummaryTask {} begin. time range: {} ~ {}", taskName, startTime, endTime);

        Instant ret = queryBasicTraceSummaries(startTime, endTime, batch -> {
            // Related spans may start before or end after the root spans, so the window is widened
            // by 10 minutes on each side: 12:08–12:09 becomes 11:58–12:19.
            applyRelatedSpans(batch,
                startTime.minus(Duration.ofMinutes(10)),
                endTime.plus(Duration.ofMinutes(10))
            );
            writeTraceSummaries(batch.toTraceSummaries());
        });

        log.info("run TraceSummaryTask {} done. ret: {}", taskName, ret);
        return ret;
    }
}
