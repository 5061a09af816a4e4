/*
 * Runs one OpenSearch node in the test JVM and hands out a client, a small scheduler and
 * ready-built index managers, queriers and writers for the tests. start() is synchronized and
 * returns at once if the node exists, and every accessor calls it first, so whichever test comes
 * first boots the node and the rest reuse it. stop() clears only the node field, so the next
 * accessor call starts a fresh node on a new port and temporary home. write() turns plain maps
 * into documents through MapAccessor and refreshes, so the documents are searchable as soon as it
 * returns.
 */
package com.veldevel.ocp.analyze.test;

import com.veldevel.ocp.analyze.internal.basic.es.ClientBuilder;
import com.veldevel.ocp.analyze.internal.basic.es.ESBasicQuerier;
import com.veldevel.ocp.analyze.internal.basic.es.ESBasicWriter;
import com.veldevel.ocp.analyze.internal.basic.es.IndexManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.settings.Settings;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.transport.Netty4Plugin;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * A real OpenSearch node in this JVM on a free loopback port, started once and shared by every test.
 */
public final class OpenSearchNode {

    /**
     * Set by start() and cleared by stop(); its being null tells start() to build a node.
     */
    private static Node node;

    private static String address;

    private static OpenSearchClient client;

    /**
     * Shared by every index manager from indexManager(...), which get it through setScheduler.
     */
    private static ThreadPoolTaskScheduler scheduler;

    /** Node's own constructor that takes the HTTP transport as a classpath plugin. */
    private static class PluginNode extends Node {
        PluginNode(Settings settings) {
            super(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "analyze-test"),
                List.of(Netty4Plugin.class), true);
        }
    }

    public static synchronized void start() throws Exception {
        if (node != null) {
            return;
        }
        int port;
        // Binding port 0 makes the system pick a free port; the socket is closed so the node can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A new temporary home on each start; single-node discovery needs no other nodes, and
        // switching off the disk threshold lets shards be allocated however full the disk is.
        node = new PluginNode(Settings.builder()
            .put("path.home", Files.createTempDirectory("opensearch").toString())
            .put("discovery.type", "single-node")
            .put("network.host", "127.0.0.1")
            .put("http.port", port)
            .put("cluster.routing.allocation.disk.threshold_enabled", false)
            .build());
        node.start();
        address = "127.0.0.1:" + port;
        // The client talks HTTP to the node's address through the transport that ClientBuilder
        // builds.
        client = new OpenSearchClient(new ClientBuilder().addresses(address).buildTransport());
        scheduler = new ThreadPoolTaskScheduler();
        // Two threads, which the index managers of all tests share.
        scheduler.setPoolSize(2);
        scheduler.initialize();
    }

    public static synchronized void stop() throws IOException {
        scheduler.shutdown();
        node.close();
        node = null;
    }

    public static String address() throws Exception {
        start();
        return address;
    }

    public static OpenSearchClient client() throws Exception {
        start();
        return client;
    }

    public static ThreadPoolTaskScheduler scheduler() throws Exception {
        start();
        return scheduler;
    }

    /**
     * Daily indices prefix + yyyyMMdd of the given shard count, kept seven days, after the shipped
     * template is installed.
     */
    public static IndexManager indexManager(String templateName, String prefix, int shards) throws Exception {
        IndexManager indexManager = new IndexManager();
        indexManager.setClient(client());
        indexManager.setScheduler(scheduler());
        indexManager.setTemplateName(templateName);
        indexManager.setTemplatePattern(templateName + "_*");
        indexManager.setIndexPrefix(prefix);
        indexManager.setIndexSuffixFormat("yyyyMMdd");
        indexManager.setIndexInterval(Duration.ofDays(1));
        indexManager.setKeepCount(7);
        indexManager.setShards(shards);
        indexManager.setReplicas(0);
        indexManager.start();
        return indexManager;
    }

    /** A querier over the slices of the index manager, timestamps in microseconds. */
    public static ESBasicQuerier.Builder querier(IndexManager indexManager, String timestampField) throws Exception {
        // Scale 1000 matches the scale the tests' writers use for their microsecond timestamps.
        return ESBasicQuerier.builder().esClient(client()).indexManager(indexManager).timestampField(timestampField)
            .timestampScale(1000);
    }

    /** Writes maps as documents of all their keys, then makes them searchable. */
    public static void write(IndexManager indexManager, String timestampField, long scale,
            List<Map<String, Object>> documents) throws Exception {
        // The union of the keys of all maps, each key once, so a key found in only some documents
        // is still written.
        List<String> fields = documents.stream().flatMap(d -> d.keySet().stream()).distinct().collect(Collectors.toList());
        new ESBasicWriter<>(new MapAccessor(fields), client(), indexManager, timestampField, scale).write(documents);
        // Refreshes every index, so the new documents are visible to the very next search.
        client().indices().refresh();
    }

    /**
     * Gives the writer each field as the map's value under that key, and null where a map lacks
     * the key.
     */
    static class MapAccessor implements ESBasicWriter.Accessor<Map<String, Object>> {
        private final Collection<String> fields;

        MapAccessor(Collection<String> fields) {
            this.fields = fields;
        }

        @Override
        public Collection<String> fields() {
            return fields;
        }

        @Override
        public Object get(Map<String, Object> document, String field) {
            return document.get(field);
        }
    }

}
