/*
 * Runs the analyze module end to end against an in-process OpenSearch node and prints what each
 * query returns. main starts the node, builds a client and three daily index managers that share
 * one scheduler, then writes three logs and five span documents. It starts the trace summary job
 * over shard 0 and polls the summary index until the job's output appears. Next it runs the log,
 * trace and summary queries and the tenant and database lookups. Shutdown goes in reverse: job
 * threads first, then index managers and their scheduler, the transport, and the node last.
 */
package com.veldevel.ocp.analyze.example;

import com.veldevel.ocp.analyze.internal.basic.es.ClientBuilder;
import com.veldevel.ocp.analyze.internal.basic.es.ESBasicQuerier;
import com.veldevel.ocp.analyze.internal.basic.es.ESBasicWriter;
import com.veldevel.ocp.analyze.internal.basic.es.IndexManager;
import com.veldevel.ocp.analyze.internal.integration.DatabaseInfo;
import com.veldevel.ocp.analyze.internal.integration.DatabaseInfoProviderImpl;
import com.veldevel.ocp.analyze.internal.integration.TenantInfo;
import com.veldevel.ocp.analyze.internal.integration.TenantInfoProviderImpl;
import com.veldevel.ocp.analyze.internal.job.AsyncTraceSummaryJob;
import com.veldevel.ocp.analyze.internal.log.LogQuerierImpl;
import com.veldevel.ocp.analyze.internal.trace.TraceQuerierImpl;
import com.veldevel.ocp.analyze.internal.trace.TraceSummaryQuerierImpl;
import com.veldevel.ocp.analyze.internal.trace.TraceSummaryTask;
import com.veldevel.ocp.analyze.internal.trace.es.TraceSummaryAccessor;
import com.veldevel.ocp.analyze.service.basic.Aggregator;
import com.veldevel.ocp.analyze.service.common.TagEntry;
import com.veldevel.ocp.analyze.service.log.Log;
import com.veldevel.ocp.analyze.service.log.LogQuery;
import com.veldevel.ocp.analyze.service.trace.Span;
import com.veldevel.ocp.analyze.service.trace.SpanQuery;
import com.veldevel.ocp.analyze.service.trace.StoredEntry;
import com.veldevel.ocp.analyze.service.trace.Trace;
import com.veldevel.ocp.analyze.service.trace.TraceQuery;
import com.veldevel.ocp.analyze.service.trace.TraceSummary;
import com.veldevel.ocp.analyze.test.OpenSearchNode;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5Transport;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * How a caller wires the analyze module: a client, one index manager per template, writers for
 * logs and spans, the trace summary job, and every query, against an in-process OpenSearch.
 */
public class AnalyzeExample {

    /** Log fields as the ocp_log template maps them; the timestamp is in microseconds. */
    static final ESBasicWriter.Accessor<Log> LOG_ACCESSOR = new ESBasicWriter.Accessor<>() {
        // The names returned here are the only ones the writer asks for, so they must match the
        // cases of get below.
        @Override
        public Collection<String> fields() {
            return List.of("app", "file", "level", "timestamp", "tags", "content", "error");
        }

        @Override
        public Object get(Log log, String field) {
            // The default branch serves "error", the one listed name without its own case; any
            // unlisted name would also yield the error.
            switch (field) {
                case "app":
                    return log.getApp();
                case "file":
                    return log.getFile();
                case "level":
                    return log.getLevel();
                case "timestamp":
                    // The log keeps microseconds; the writer and querier built in main pair this
                    // field with a scale of 1000.
                    return log.getTimestampUs();
                case "tags":
                    // Tags go out in their document string form, one string per entry.
                    return tagStrings(log.getTags());
                case "content":
                    return log.getContent();
                default:
                    return log.getError();
            }
        }
    };

    /** Span fields as the ocp_trace_span template maps them; times are in microseconds. */
    static final ESBasicWriter.Accessor<Span> SPAN_ACCESSOR = new ESBasicWriter.Accessor<>() {
        @Override
        public Collection<String> fields() {
            return List.of("traceId", "spanId", "parentId", "kind", "startTs", "endTs", "elapsed", "tags", "stored");
        }

        // Same pattern as the log accessor; "elapsed" is not stored on Span but computed here when
        // the document is written.
        @Override
        public Object get(Span span, String field) {
            switch (field) {
                case "traceId":
                    return span.getTraceId();
                case "spanId":
                    return span.getSpanId();
                case "parentId":
                    return span.getParentId();
                case "kind":
                    return span.getKind();
                case "startTs":
                    return span.getStartTimestamp();
                case "endTs":
                    return span.getEndTimestamp();
                case "elapsed":
                    // For the root span written in main, start root and end root + 400 give 400. A
                    // span whose end is 0 gets a negative value here.
                    return span.getEndTimestamp() - span.getStartTimestamp();
                case "tags":
                    return tagStrings(span.getTags());
                default:
                    // Only "stored" falls through to here, written as name=value strings.
                    return storedStrings(span.getStored());
            }
        }
    };

    /**
     * Used both when writing documents and when printing, so printed tags look the same as stored
     * ones.
     */
    static List<String> tagStrings(List<TagEntry> tags) {
        return tags.stream().map(TagEntry::toDocumentString).collect(Collectors.toList());
    }

    static List<String> storedStrings(List<StoredEntry> stored) {
        // Joins each entry's name and value with '=', the same shape StoredEntry.fromString is
        // given in main.
        return stored.stream().map(s -> s.getName() + "=" + s.getValue()).collect(Collectors.toList());
    }

    /**
     * Builds TagEntry objects from "name=value" strings through fromDocumentString, the
     * counterpart of tagStrings.
     */
    static List<TagEntry> tags(String... nameValues) {
        return List.of(nameValues).stream().map(TagEntry::fromDocumentString).collect(Collectors.toList());
    }

    /**
     * Every manager gets the same layout: one index per day named from the template, one shard and
     * no replicas to suit a single node, and a keep count of 7. start() runs before the manager is
     * returned, so callers get it already running.
     */
    static IndexManager indexManager(OpenSearchClient client, ThreadPoolTaskScheduler scheduler, String template) {
        IndexManager indexManager = new IndexManager();
        indexManager.setClient(client);
        indexManager.setScheduler(scheduler);
        indexManager.setTemplateName(template);
        // The pattern must cover the names formed from the prefix below plus an eight-digit
        // yyyyMMdd suffix, or new daily indexes would not pick up the template.
        indexManager.setTemplatePattern(template + "_*");
        indexManager.setIndexPrefix(template + "_");
        indexManager.setIndexSuffixFormat("yyyyMMdd");
        indexManager.setIndexInterval(Duration.ofDays(1));
        indexManager.setKeepCount(7);
        indexManager.setShards(1);
        indexManager.setReplicas(0);
        indexManager.start();
        return indexManager;
    }

    /**
     * Returns the builder rather than a querier so the summary job can narrow it to one shard
     * before build.
     */
    static ESBasicQuerier.Builder querier(OpenSearchClient client, IndexManager indexManager, String timestampField) {
        return ESBasicQuerier.builder().esClient(client).indexManager(indexManager).timestampField(timestampField)
            .timestampScale(1000);
    }

    /**
     * Every span gets trace id "trace-1", so getTrace in main gathers all five.
     */
    static Span span(String spanId, String parentId, String kind, long startUs, long endUs, List<TagEntry> tags,
            List<StoredEntry> stored) {
        return new Span().traceId("trace-1").spanId(spanId).parentId(parentId).kind(kind).startTimestamp(startUs)
            .endTimestamp(endUs).tags(tags).stored(stored);
    }

    /**
     * Elapsed is taken from the two microsecond timestamps, the same way the span accessor derives
     * it.
     */
    static String describe(Span span) {
        return span.getSpanId() + " " + span.getKind() + " parent=" + span.getParentId() + " start=" + span.getStartTime()
            + " elapsed=" + (span.getEndTimestamp() - span.getStartTimestamp()) + "us tags=" + tagStrings(span.getTags())
            + " stored=" + storedStrings(span.getStored());
    }

    public static void main(String[] args) throws Exception {
        // The node must be up before the client is built, since the first call right after it is
        // client.info().
        OpenSearchNode.start();
        ApacheHttpClient5Transport transport = new ClientBuilder().addresses(OpenSearchNode.address()).buildTransport();
        OpenSearchClient client = new OpenSearchClient(transport);
        System.out.println("OpenSearch " + client.info().version().number() + " at " + OpenSearchNode.address());

        // Pool size 2 is shared by all three index managers; the scheduler must be initialized
        // before the managers start.
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(2);
        scheduler.initialize();
        IndexManager logIndex = indexManager(client, scheduler, "ocp_log");
        IndexManager spanIndex = indexManager(client, scheduler, "ocp_trace_span");
        IndexManager summaryIndex = indexManager(client, scheduler, "ocp_trace_summary");

        // now is taken once, so every document time and query window below is relative to the same
        // instant. The logs land 150, 130 and 110 seconds back, inside the 300-second windows the
        // queries use.
        Instant now = Instant.now();
        Instant logTime = now.minusSeconds(150);
        List<Log> logs = List.of(
            log("INFO", logTime, "connection pool started", null),
            log("ERROR", logTime.plusSeconds(20), "query failed", "timeout after 3000 ms"),
            log("WARN", logTime.plusSeconds(40), "slow query: 1200 ms", null));
        // "timestamp" with scale 1000 matches the microsecond value the log accessor writes.
        new ESBasicWriter<>(LOG_ACCESSOR, client, logIndex, "timestamp", 1000).write(logs);

        // root is the start of the server span, 90 seconds back, in microseconds. The driver span
        // runs from root - 80 to root + 520 (600 us), the proxy span from root - 40 to root + 470
        // (510 us), and the root span 400 us.
        long root = Span.instantToTimestampUs(now.minusSeconds(90));
        List<TagEntry> tenantTags = tags("sys=0", "tenant=1002", "obClusterId=1", "obClusterName=c1");
        // Two documents share spanId "compile". One has no end and only the sys tag; the other has
        // no parent or kind, an end 80 us after its start, the tenant tag and a stored plan.
        // getSpan later returns them as one span.
        List<Span> spans = List.of(
            span("driver", "", "obclient", root - 80, root + 520, tenantTags, List.of()),
            span("proxy", "driver", "ob_proxy", root - 40, root + 470, tenantTags, List.of()),
            span("root", "proxy", "com_query_process", root, root + 400, tenantTags, List.of()),
            span("compile", "root", "sql_compile", root + 10, 0, tags("sys=0"), List.of()),
            span("compile", "", "", root + 10, root + 90, tags("tenant=1002"), List.of(StoredEntry.fromString("plan=TABLE SCAN"))));
        new ESBasicWriter<>(SPAN_ACCESSOR, client, spanIndex, "startTs", 1000).write(spans);
        // The refresh makes the written documents visible to searches, including the summary job's
        // reads of the span index.
        client.indices().refresh();

        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.initialize();
        ThreadPoolTaskScheduler jobScheduler = new ThreadPoolTaskScheduler();
        jobScheduler.initialize();
        // For each shard id the factory builds a task that reads spans from that shard only and
        // writes summaries through the summary accessor. The shard supplier lists only 0, the span
        // index's single shard.
        new AsyncTraceSummaryJob(jobScheduler, executor, shardId -> new TraceSummaryTask("shard-" + shardId,
            new TraceQuerierImpl(querier(client, spanIndex, "startTs").shardIds(shardId).build()),
            new ESBasicWriter<>(TraceSummaryAccessor.instance(), client, summaryIndex, "startTs", 1000)),
            () -> List.of(0L)).start();

        TraceSummaryQuerierImpl summaryQuerier = new TraceSummaryQuerierImpl(querier(client, summaryIndex, "startTs").build());
        TraceQuery.Condition summaryWindow = new TraceQuery.Condition(now.minusSeconds(300), now);
        List<TraceSummary> summaries = List.of();
        // At most 300 tries 100 ms apart, about 30 seconds, ending as soon as any summary is
        // found. Each try refreshes first so the job's latest writes can be seen.
        for (int i = 0; i < 300 && summaries.isEmpty(); i++) {
            Thread.sleep(100);
            try {
                client.indices().refresh();
                summaries = summaryQuerier.queryTrace(new TraceQuery(summaryWindow, null, 10)).getContent();
            } catch (Exception e) {
                // the job has just created the summary index, which may still refuse searches
            }
        }

        LogQuerierImpl logQuerier = new LogQuerierImpl(querier(client, logIndex, "timestamp").build());
        // All three logs come from order-service, so this condition matches every log written
        // above.
        LogQuery.Condition logCondition = new LogQuery.Condition(now.minusSeconds(300), now).app("order-service");
        System.out.println("\nlogs of order-service, newest first:");
        for (Log log : logQuerier.query(new LogQuery(logCondition, null, 10)).getContent()) {
            System.out.println("  " + log.getLogTime() + " " + log.getLevel() + " " + log.getFile() + " " + log.getContent()
                + (log.getError() == null ? "" : " error=" + log.getError()));
        }
        // Only the ERROR and WARN logs mention "ms", one in its error text and one in its content.
        System.out.println("ERROR or WARN logs mentioning 'ms': " + logQuerier.query(new LogQuery(
            new LogQuery.Condition(now.minusSeconds(300), now).levels("ERROR", "WARN").keywords("ms"), null, 10)).getTotal());
        System.out.println("log count per minute:");
        // Bucket keys are epoch milliseconds as strings, so they are parsed back into an Instant
        // for printing.
        logQuerier.timeHistogram(logCondition, 5).getBuckets().forEach(b -> System.out.println(
            "  " + Instant.ofEpochMilli(Long.parseLong(b.getKey())) + " " + b.getCount()));

        TraceQuerierImpl traceQuerier = new TraceQuerierImpl(querier(client, spanIndex, "startTs").build());
        Trace trace = traceQuerier.getTrace("trace-1");
        System.out.println("\ntrace " + trace.getTraceId() + ", newest span first:");
        trace.getSpans().forEach(span -> System.out.println("  " + describe(span)));
        // Both documents with spanId "compile" are fetched as one span with their fields merged,
        // as the printed label says.
        System.out.println("span compile, its two stored versions merged:\n  " + describe(traceQuerier.getSpan("trace-1", "compile")));
        System.out.println("spans of kind obclient or ob_proxy taking at least 500 us:");
        // The driver (600 us) and proxy (510 us) spans are the ones of these kinds long enough for
        // a 500 us minimum.
        traceQuerier.querySpan(new SpanQuery(new SpanQuery.Condition(now.minusSeconds(300), now).kind("obclient", "ob_proxy")
            .minElapsed(500), null, 10)).getContent().forEach(span -> System.out.println("  " + describe(span)));

        ThreadPoolTaskScheduler tenantScheduler = new ThreadPoolTaskScheduler();
        tenantScheduler.initialize();
        // The provider takes its tenant list from the supplier, here the single tenant built by
        // tenant(). init() runs before any lookup below.
        TenantInfoProviderImpl tenantInfoProvider = new TenantInfoProviderImpl(() -> List.of(tenant()), tenantScheduler);
        tenantInfoProvider.init();

        System.out.println("\ntrace summaries written by the job:");
        for (TraceSummary summary : summaries) {
            // The summaries carry the span tags obClusterId=1, obClusterName=c1 and tenant=1002,
            // the same values set on the tenant from tenant(). Those three values are what
            // getFromTags is given here.
            TenantInfo tenant = tenantInfoProvider.getFromTags(summary.getTags());
            System.out.println("  " + summary.getTraceId() + " start=" + summary.getStartTime() + " elapsed=" + summary.getElapsedUs()
                + "us driver=" + summary.getDriverElapsedUs() + "us proxy=" + summary.getProxyElapsedUs() + "us ob="
                + summary.getObElapsedUs() + "us tags=" + tagStrings(summary.getTags()) + " tenant=" + tenant.getName());
        }
        System.out.println("trace summaries per minute (max/avg/min elapsed, us):");
        // Aggregation results are keyed as the aggregator name, a colon, and the field, here
        // "elapsed".
        summaryQuerier.timeHistogram(summaryWindow, 5).getBuckets().forEach(b -> System.out.println("  " + b.getStartTime()
            + " " + b.getCount() + " " + b.getAggregationResults().get(Aggregator.MAX + ":elapsed") + "/"
            + b.getAggregationResults().get(Aggregator.AVG + ":elapsed") + "/" + b.getAggregationResults().get(Aggregator.MIN + ":elapsed")));
        System.out.println("trace summaries by elapsed time:");
        // The last bucket has no upper bound, so it is printed as open-ended.
        summaryQuerier.elapsedHistogram(summaryWindow, null).getBuckets().forEach(b -> System.out.println(
            "  [" + b.getLowerBound() + ", " + (b.getUpperBound() == null ? "..." : b.getUpperBound()) + ") us: " + b.getCount()));

        System.out.println("\ntenants: " + tenantInfoProvider.allTenantInfo());
        System.out.println("tenant 1: " + tenantInfoProvider.getById(1));
        // The arguments are the tenant's obClusterId, cluster name and obTenantId, in that order.
        System.out.println("tenant 1|c1|1002: " + tenantInfoProvider.getByObIdentifier(1, "c1", 1002));
        // The factory ignores the tenant id. Nested lambdas build an accessor that ends in the
        // same two databases, orders 500001 and users 500002, for any tenant.
        DatabaseInfoProviderImpl databaseInfoProvider = new DatabaseInfoProviderImpl(
            tenantId -> () -> () -> List.of(new ObAccessor.ObDatabase("orders", 500001), new ObAccessor.ObDatabase("users", 500002)));
        DatabaseInfo byId = databaseInfoProvider.getByTenantAndId(1, 500001);
        DatabaseInfo byName = databaseInfoProvider.getByTenantAndName(1, "users");
        System.out.println("database 500001 of tenant 1: " + byId.getName() + "; database users of tenant 1: id " + byName.getId());

        // The job's scheduler and executor stop first, then the tenant scheduler. The index
        // managers stop before the scheduler they share, and the transport closes before the node
        // stops.
        jobScheduler.shutdown();
        executor.shutdown();
        tenantScheduler.shutdown();
        logIndex.stop();
        spanIndex.stop();
        summaryIndex.stop();
        scheduler.shutdown();
        transport.close();
        OpenSearchNode.stop();
    }

    /**
     * Every log gets the same app, file and host tag; only level, time, content and error vary.
     */
    static Log log(String level, Instant time, String content, String error) {
        Log log = new Log();
        log.setApp("order-service");
        log.setFile("app.log");
        log.setLevel(level);
        log.setLogTime(time);
        log.setTags(tags("host=web-1"));
        log.setContent(content);
        log.setError(error);
        return log;
    }

    /**
     * The cluster and tenant ids set here match the tags on the spans, which is what lets the
     * summary lookups in main resolve this tenant.
     */
    static Tenant tenant() {
        Tenant tenant = new Tenant();
        tenant.setId(1L);
        tenant.setName("sales");
        tenant.setClusterId(10L);
        tenant.setObClusterId(1L);
        tenant.setClusterName("c1");
        tenant.setObTenantId(1002L);
        return tenant;
    }

}
