/*
 * Tests ESBasicWriter's batching and retry rules against a lambda that stands in for the bulk
 * call. The lambda records each request and answers from a queue of prepared responses or
 * exceptions, or with 201 for every operation once the queue is empty. One test writes to the real
 * node instead, to check that each document lands in the index for its own day. Retries run with
 * no delay.
 */
package com.veldevel.ocp.analyze.internal.basic.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.analyze.service.trace.Span;
import com.veldevel.ocp.analyze.test.OpenSearchNode;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.bulk.BulkResponseItem;
import org.opensearch.client.opensearch.core.bulk.OperationType;

/**
 * Writes into a real node; the batching and retry rules run against a bulk executor that answers
 * for OpenSearch.
 */
class ESBasicWriterTest {

    /** Every object is stored at one fixed time, with itself as the body. */
    static final ESBasicWriter.Accessor<String> ACCESSOR = new ESBasicWriter.Accessor<>() {
        @Override
        public Collection<String> fields() {
            return List.of("ts", "body");
        }

        @Override
        public Object get(String obj, String field) {
            // Every object gets the same ts, so all of them go into one index; the object itself
            // is returned for every other field.
            return field.equals("ts") ? 1_700_000_000_000L : obj;
        }
    };

    /**
     * Every bulk request the writer sends, in order; batchSizes reads the operation counts from
     * here.
     */
    final List<BulkRequest> requests = new ArrayList<>();

    /**
     * Each entry answers one bulk request: a BulkResponse is returned, an Exception is thrown.
     */
    final Deque<Object> answers = new ArrayDeque<>();

    /**
     * The index manager gets only a prefix and suffix format, enough to name indexes without a
     * client; ts is passed with scale 1.
     */
    ESBasicWriter<String> writer() {
        IndexManager indexManager = new IndexManager();
        indexManager.setIndexPrefix("test_");
        indexManager.setIndexSuffixFormat("yyyyMMdd");
        ESBasicWriter<String> writer = new ESBasicWriter<>(ACCESSOR, request -> {
            requests.add(request);
            Object answer = answers.isEmpty() ? statuses(Collections.nCopies(request.operations().size(), 201))
                    : answers.poll();
            if (answer instanceof Exception) {
                throw (Exception) answer;
            }
            return (BulkResponse) answer;
        }, indexManager, "ts", 1);
        // A zero delay keeps the retry paths from pausing the tests.
        writer.setRetryDelayMillis(0);
        return writer;
    }

    /**
     * One response item per status. Statuses of 300 and above carry an error, so they count as
     * failed operations.
     */
    static BulkResponse statuses(List<Integer> statuses) {
        return BulkResponse.of(response -> response.took(1).errors(false).items(statuses.stream()
                .map(status -> BulkResponseItem.of(item -> {
                    item.operationType(OperationType.Index).index("test_20231114").status(status);
                    if (status >= 300) {
                        item.error(error -> error.type("failure").reason("status " + status));
                    }
                    return item;
                }))
                .collect(Collectors.toList())));
    }

    List<Integer> batchSizes() {
        return requests.stream().map(r -> r.operations().size()).collect(Collectors.toList());
    }

    @Test
    void writesEachObjectIntoItsDailySlice() throws Exception {
        IndexManager indexManager = OpenSearchNode.indexManager("ocp_log", "ocp_log_write_", 1);
        Instant now = Instant.now();
        Instant earlier = now.minus(Duration.ofDays(2));
        // One row is at now and two are two days earlier, so each row's index name comes from its
        // own timestamp.
        OpenSearchNode.write(indexManager, "timestamp", 1000, List.of(Map.of("timestamp", Span.instantToTimestampUs(now)),
            Map.of("timestamp", Span.instantToTimestampUs(earlier)), Map.of("timestamp", Span.instantToTimestampUs(earlier))));
        assertEquals(1, OpenSearchNode.client().count(c -> c.index(indexManager.indexName(now))).count());
        assertEquals(2, OpenSearchNode.client().count(c -> c.index(indexManager.indexName(earlier))).count());
    }

    @Test
    void batchesByCountAndBySize() throws Exception {
        // 501 objects split into 500 and 1, so a batch holds at most 500 operations.
        writer().write(IntStream.range(0, 501).mapToObj(Integer::toString).collect(Collectors.toList()));
        assertEquals(List.of(500, 1), batchSizes());

        requests.clear();
        // Three 400 KiB bodies split into 2 and 1, so the size limit lies between two and three
        // such bodies.
        String big = "x".repeat(400 * 1024);
        writer().write(List.of(big, big, big));
        assertEquals(List.of(2, 1), batchSizes());

        requests.clear();
        // An empty input sends no request at all.
        writer().write(List.of());
        assertEquals(List.of(), batchSizes());
    }

    @Test
    void retriesOnlyTemporaryFailuresOnce() throws Exception {
        // 201 succeeds, while 429, 502, 503 and 504 all count as temporary failures. Only those
        // four operations are resent, in their original order, in a second request.
        answers.add(statuses(List.of(201, 429, 502, 503, 504)));
        writer().write(List.of("a", "b", "c", "d", "e"));
        assertEquals(List.of(5, 4), batchSizes());
        assertEquals(List.of("b", "c", "d", "e"), requests.get(1).operations().stream()
                .map(op -> ((Map<?, ?>) op.index().document()).get("body")).collect(Collectors.toList()));

        requests.clear();
        // An IOException from the whole bulk call resends the whole batch once, giving two
        // requests of 1.
        answers.add(new IOException("connection reset"));
        writer().write(List.of("a"));
        assertEquals(List.of(1, 1), batchSizes());

        // Both the first try and the single retry answer 503, so the write fails instead of trying
        // a third time.
        answers.add(statuses(List.of(503)));
        answers.add(statuses(List.of(503)));
        IOException remained = assertThrows(IOException.class, () -> writer().write(List.of("a")));
        assertTrue(remained.getMessage().contains("remained after retry"));
    }

    @Test
    void permanentFailuresFailTheWrite() {
        // 400 is a permanent failure, while 429 is resent alone and then fails with 503. The
        // exception names the 400 and carries one suppressed exception, and the requests are 3
        // then 1.
        answers.add(statuses(List.of(201, 400, 429)));
        answers.add(statuses(List.of(503)));
        IOException failure = assertThrows(IOException.class, () -> writer().write(List.of("a", "b", "c")));
        assertTrue(failure.getMessage().contains("status=400"));
        assertEquals(1, failure.getSuppressed().length);
        assertEquals(List.of(3, 1), batchSizes());

        requests.clear();
        // An exception other than IOException is rethrown as is after a single request, with no
        // retry.
        answers.add(new IllegalStateException("not retryable"));
        assertThrows(IllegalStateException.class, () -> writer().write(List.of("a")));
        assertEquals(List.of(1), batchSizes());
    }

}
