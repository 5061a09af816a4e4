/*
 * Writes a collection of objects to OpenSearch as bulk index requests, reading each object's
 * fields through an Accessor and picking a time-based index from its timestamp field via
 * IndexManager. write turns each object into one index operation and groups them into batches
 * capped by operation count and an estimated byte size. flush hands each batch to execute, which
 * sends it through the BulkExecutor. execute retries once, after a fixed sleep, for IO errors,
 * retryable HTTP statuses and retryable per-item statuses, and raises IOException for whatever
 * still fails.
 */
package com.veldevel.ocp.analyze.internal.basic.es;

import com.veldevel.ocp.analyze.service.basic.BasicWriter;
import com.veldevel.ocp.common.json.JsonUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.OpenSearchException;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.bulk.BulkOperation;
import org.opensearch.client.opensearch.core.bulk.BulkResponseItem;

public class ESBasicWriter<T> implements BasicWriter<T> {

    /**
     * Sends one bulk request; any exception it throws goes through isRetryable in execute.
     */
    @FunctionalInterface
    interface BulkExecutor {
        BulkResponse execute(BulkRequest request) throws Exception;
    }

    /**
     * Accessor provides a map-like access to data by name.
     */
    public interface Accessor<T> {
        Collection<String> fields();

        Object get(T obj, String field);

        /**
         * The raw value must be a boxed Long: an Integer value throws ClassCastException and a
         * null value throws NullPointerException on unboxing.
         */
        default long getLong(T obj, String field) {
            return (long) get(obj, field);
        }

        default String getString(T obj, String field) {
            return (String) get(obj, field);
        }

        /**
         * A null id leaves the index operation without an id, so OpenSearch assigns one.
         */
        default String getId(T obj) {
            return null;
        }

        @Override
        String toString();
    }

    private final Accessor<T> accessor;

    private final BulkExecutor bulkExecutor;

    private final IndexManager indexManager;

    private final String timestampField;

    /**
     * Divisor that turns the timestamp field into epoch milliseconds, e.g. 1_500_000 with scale
     * 1000 gives 1500 ms; zero makes indexName throw ArithmeticException.
     */
    private final long timestampScale;

    private static final int BULK_ACTIONS = 500;

    private static final int BULK_BYTES = 1024 * 1024;

    /**
     * One extra attempt after the first, for both whole-request and per-item failures.
     */
    private static final int MAX_RETRIES = 1;

    private long retryDelayMillis = 1000L;

    public ESBasicWriter(
            Accessor<T> accessor,
            OpenSearchClient esClient,
            IndexManager indexManager,
            String timestampField,
            long timestampScale) {
        // The public constructor sends each request through the client's bulk call; the
        // package-private one takes any BulkExecutor.
        this(accessor, request -> esClient.bulk(request), indexManager, timestampField, timestampScale);
    }

    ESBasicWriter(
            Accessor<T> accessor,
            BulkExecutor bulkExecutor,
            IndexManager indexManager,
            String timestampField,
            long timestampScale) {
        this.accessor = accessor;
        this.bulkExecutor = bulkExecutor;
        this.indexManager = indexManager;
        this.timestampField = timestampField;
        this.timestampScale = timestampScale;
    }

    @Override
    public void write(Collection<T> objects) throws Exception {
        // Flush after either a fixed document count or the conservative JSON size estimate.
        List<BulkOperation> operations = new ArrayList<>(Math.min(objects.size(), BULK_ACTIONS));
        // Running estimated size of the pending batch, reset after every flush.
        int batchBytes = 0;
        for (T object : objects) {
            BulkOperation operation = getIndexRequest(object);
            int operationBytes = estimatedSize(operation);
            // Flushing before adding keeps a batch under 1 MiB unless a single operation is larger
            // on its own; e.g. with 900,000 bytes pending, a 200,000-byte operation first sends
            // the pending batch and then starts a new one.
            if (!operations.isEmpty() && (operations.size() >= BULK_ACTIONS
                    || batchBytes + operationBytes > BULK_BYTES)) {
                flush(operations);
                batchBytes = 0;
            }
            operations.add(operation);
            batchBytes += operationBytes;
            // Sends right away once the batch reaches 500 operations or at least 1 MiB, so the
            // next object starts an empty batch.
            if (operations.size() >= BULK_ACTIONS || batchBytes >= BULK_BYTES) {
                flush(operations);
                batchBytes = 0;
            }
        }
        // Sends the remainder; for empty input nothing is sent because flush returns on an empty
        // list.
        flush(operations);
    }

    private void flush(List<BulkOperation> operations) throws Exception {
        if (operations.isEmpty()) {
            return;
        }
        // execute gets a copy because the buffer is cleared and reused; if execute throws, the
        // clear is skipped and the exception leaves write.
        execute(new ArrayList<>(operations), 0);
        operations.clear();
    }

    private void execute(List<BulkOperation> operations, int attempt) throws Exception {
        BulkResponse response;
        try {
            // If the whole request fails with a retryable exception, the same operations are sent
            // once more after the delay.
            response = bulkExecutor.execute(BulkRequest.of(request -> request.operations(operations)));
        } catch (Exception e) {
            if (attempt < MAX_RETRIES && isRetryable(e)) {
                backoff();
                execute(operations, attempt + 1);
                return;
            }
            throw e;
        }

        List<BulkOperation> retryable = new ArrayList<>();
        List<BulkResponseItem> permanentFailures = new ArrayList<>();
        // Response items are matched to operations by position, so the counts must agree.
        if (response.items().size() != operations.size()) {
            throw new IOException("OpenSearch bulk response item count mismatch, request=" + operations.size()
                    + ", response=" + response.items().size());
        }
        for (int i = 0; i < response.items().size(); i++) {
            BulkResponseItem item = response.items().get(i);
            if (item.error() == null && item.status() >= 200 && item.status() < 300) {
                continue;
            }
            // Items with 429, 502, 503 or 504 are resent; items with any other non-2xx status, or
            // carrying an error, count as permanent failures.
            if (isRetryableStatus(item.status())) {
                retryable.add(operations.get(i));
            } else {
                permanentFailures.add(item);
            }
        }

        // Built before the retry so a failed retry can be attached to it as a suppressed
        // exception.
        IOException permanentFailure = permanentFailures.isEmpty() ? null
                : new IOException("OpenSearch bulk item failure: " + permanentFailures.stream()
                        .map(ESBasicWriter::failureMessage)
                        .collect(Collectors.joining("; ")));
        // Only the retryable subset is resent; exceptions from the retry other than IOException
        // propagate unchanged.
        if (!retryable.isEmpty() && attempt < MAX_RETRIES) {
            backoff();
            try {
                execute(retryable, attempt + 1);
            } catch (IOException retryFailure) {
                if (permanentFailure != null) {
                    permanentFailure.addSuppressed(retryFailure);
                    throw permanentFailure;
                }
                throw retryFailure;
            }
        }
        if (permanentFailure != null) {
            throw permanentFailure;
        }
        // Reached on the retry attempt when items still return retryable statuses.
        if (!retryable.isEmpty() && attempt >= MAX_RETRIES) {
            throw new IOException("OpenSearch bulk temporary failures remained after retry");
        }
    }

    BulkOperation getIndexRequest(T object) {
        String indexName = indexName(object);
        String id = accessor.getId(object);
        return BulkOperation.of(operation -> operation.index(index -> {
            index.index(indexName).document(content(object, accessor));
            if (id != null) {
                index.id(id);
            }
            return index;
        }));
    }

    String indexName(T object) {
        long ts = accessor.getLong(object, timestampField);
        // E.g. a field value of 1_700_000 with scale 1000 asks IndexManager for the index at epoch
        // millisecond 1700.
        return indexManager.indexName(Instant.ofEpochMilli(ts / timestampScale));
    }

    static <T> Map<String, Object> content(T obj, Accessor<T> accessor) {
        // LinkedHashMap keeps the order of accessor.fields() in the document.
        Map<String, Object> c = new LinkedHashMap<>();
        for (String name : accessor.fields()) {
            c.put(name, accessor.get(obj, name));
        }
        return c;
    }

    /**
     * Serializes the document once only to measure it, then adds the index name bytes and a fixed
     * 64 bytes for the operation's own metadata.
     */
    private static int estimatedSize(BulkOperation operation) throws IOException {
        Object document = operation.index().document();
        String json = JsonUtils.toJsonString(document);
        if (json == null) {
            throw new IOException("failed to serialize OpenSearch bulk document");
        }
        return json.getBytes(StandardCharsets.UTF_8).length
                + operation.index().index().getBytes(StandardCharsets.UTF_8).length + 64;
    }

    private static boolean isRetryable(Exception exception) {
        return exception instanceof IOException
                || (exception instanceof OpenSearchException
                && isRetryableStatus(((OpenSearchException) exception).status()));
    }

    private static boolean isRetryableStatus(int status) {
        return status == 429 || status == 502 || status == 503 || status == 504;
    }

    private static String failureMessage(BulkResponseItem item) {
        String reason = item.error() == null ? "unknown" : item.error().reason();
        return "status=" + item.status() + ", index=" + item.index() + ", reason=" + reason;
    }

    /**
     * Restores the interrupt flag; the IOException it throws leaves execute without a further
     * attempt, because it is raised outside the retry check.
     */
    private void backoff() throws IOException {
        try {
            Thread.sleep(retryDelayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while retrying OpenSearch bulk request", e);
        }
    }

    /**
     * Package-private hook for the sleep between attempts, e.g. zero to retry without waiting.
     */
    void setRetryDelayMillis(long retryDelayMillis) {
        this.retryDelayMillis = retryDelayMillis;
    }
}
