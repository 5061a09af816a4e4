/*
 * Manages time-partitioned OpenSearch indexes named by a prefix plus a date suffix formatted from
 * an instant. It is configured through setters before start(), which installs an index template
 * through the /_template endpoint and schedules deleteExpired at a fixed rate. Cleanup lists
 * indexes matching prefix*, keeps names that are the prefix followed only by digits, and removes
 * those whose name sorts at or below the index name keepCount intervals ago. The removal relies on
 * string order of suffixes following time order. indexName is synchronized because every caller
 * shares one SimpleDateFormat.
 */
package com.veldevel.ocp.analyze.internal.basic.es;

import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.OpenSearchException;
import org.opensearch.client.opensearch.generic.Body;
import org.opensearch.client.opensearch.generic.Requests;
import org.opensearch.client.opensearch.generic.Response;
import org.opensearch.client.opensearch.indices.GetIndexRequest;
import org.opensearch.client.opensearch.indices.GetIndexResponse;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Slf4j
public class IndexManager {

    private String indexPrefix;

    /**
     * Only names that are the prefix followed by digits match, e.g. with prefix "log_", "log_123"
     * matches but "log_1-2" does not, so suffix formats with other characters make filterIndexes
     * drop every name.
     */
    private Pattern indexPattern;

    /**
     * Formats in the JVM default time zone; SimpleDateFormat keeps internal state, hence the
     * synchronized indexName.
     */
    private SimpleDateFormat indexSuffixFormat;

    private Duration indexInterval;

    // number of index intervals to keep
    private int keepCount;

    private Duration cleanupInterval = Duration.ofDays(1);

    /**
     * Default values substituted for the replicas and shards placeholders in the template.
     */
    private int replicas = 1;

    private int shards = 12;

    private String templateName;

    private String templatePattern;

    private OpenSearchClient client;

    private ThreadPoolTaskScheduler scheduler;

    private ScheduledFuture<?> scheduledFuture;

    public void setIndexPrefix(String indexPrefix) {
        this.indexPrefix = indexPrefix;
        // Pattern.quote makes regex characters in the prefix match literally; the pattern is
        // rebuilt whenever the prefix changes.
        this.indexPattern = Pattern.compile(Pattern.quote(indexPrefix) + "\\d+");
    }

    public void setIndexSuffixFormat(String indexSuffixFormat) {
        setIndexSuffixFormat(indexSuffixFormat, Locale.getDefault());
    }

    public void setIndexSuffixFormat(String indexSuffixFormat, Locale locale) {
        this.indexSuffixFormat = new SimpleDateFormat(indexSuffixFormat, locale);
    }

    public void setIndexInterval(Duration indexInterval) {
        this.indexInterval = indexInterval;
    }

    public void setKeepCount(int keepCount) {
        this.keepCount = keepCount;
    }

    public void setCleanupInterval(Duration cleanupInterval) {
        this.cleanupInterval = cleanupInterval;
    }

    public void setReplicas(int replicas) {
        this.replicas = replicas;
    }

    public void setShards(int shards) {
        this.shards = shards;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setTemplatePattern(String templatePattern) {
        this.templatePattern = templatePattern;
    }

    public void setClient(OpenSearchClient client) {
        this.client = client;
    }

    public void setScheduler(ThreadPoolTaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void start() {
        try {
            // A template failure, including a missing resource from loadTemplate, is only logged,
            // so cleanup is still scheduled.
            createTemplate(templateName, templatePattern, replicas, shards);
        } catch (Exception e) {
            log.error("create template for ocp_log failed", e);
        }
        // The first cleanup runs immediately, then once per cleanupInterval.
        scheduledFuture = scheduler.scheduleAtFixedRate(this::deleteExpired, Instant.now(), cleanupInterval);
    }

    public void stop() {
        ScheduledFuture<?> scheduledFuture = this.scheduledFuture;
        if (scheduledFuture != null) {
            // Passing true may interrupt a cleanup that is running.
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
    }

    public void deleteExpired() {
        List<String> indexes;
        try {
            indexes = listIndexes();
        } catch (IOException e) {
            // Listing errors are already logged in listIndexes, so this run just ends; the next
            // scheduled run tries again.
            return;
        }
        List<String> toRemove = indexNamesToRemove(Instant.now(), indexes);
        for (String indexName : toRemove) {
            try {
                deleteIndex(indexName);
            } catch (Exception e) {
                // One failed deletion is logged and the rest still run.
                log.warn("delete index {} got exception", indexName, e);
            }
        }
    }

    public synchronized String indexName(Instant date) {
        return indexPrefix + indexSuffixFormat.format(Date.from(date));
    }

    /**
     * Steps from `from` by indexInterval, keeps each name once when consecutive steps share it,
     * and always considers the name for `to`; e.g. hourly steps over a daily suffix within one day
     * yield a single name.
     */
    public String[] indexNames(Instant from, Instant to) {
        ArrayList<String> ret = new ArrayList<>(2);

        String prevName = "";

        for (Instant t = from; t.isBefore(to); t = t.plus(indexInterval)) {
            String name = indexName(t);
            if (!prevName.equals(name)) {
                ret.add(name);
                prevName = name;
            }
        }
        String name = indexName(to);
        if (!prevName.equals(name)) {
            ret.add(name);
        }
        return ret.toArray(new String[] {});
    }

    /**
     * A 404, meaning the index is already gone, is only logged; any other OpenSearchException is
     * rethrown.
     */
    void deleteIndex(String indexName) throws IOException {
        try {
            client.indices().delete(request -> request.index(indexName));
            log.info("index {} deleted by IndexWiper", indexName);
        } catch (OpenSearchException e) {
            if (e.status() == 404) {
                log.info("index to delete {} not exists", indexName);
            } else {
                throw e;
            }
        }
    }

    List<String> indexNamesToRemove(Instant now, List<String> names) {
        // E.g. a one-day interval and keepCount 7 gives a cutoff seven days ago; that day's index
        // and every index named before it are removed, while newer ones are kept.
        Instant instant = now.minus(indexInterval.multipliedBy(keepCount));
        String lastIndex = indexName(instant);
        return names.stream().filter(name -> name.compareTo(lastIndex) <= 0).collect(Collectors.toList());
    }

    List<String> listIndexes() throws IOException {
        try {
            // The wildcard can return names with extra characters after the prefix; filterIndexes
            // drops them.
            GetIndexRequest request = GetIndexRequest.of(builder -> builder.index(indexPrefix + "*"));
            GetIndexResponse response = client.indices().get(request);
            return filterIndexes(response.result().keySet().toArray(new String[] {}));
        } catch (IOException e) {
            log.warn("list indexes got exception", e);
            throw e;
        }
    }

    List<String> filterIndexes(String[] indices) {
        return Arrays.stream(indices).filter(n -> indexPattern.matcher(n).matches()).collect(Collectors.toList());
    }

    public void createTemplate(String name, String pattern, int replicas, int shards) throws IOException {
        log.info("create ES template name: {}, pattern: {}, replicas: {}, shards: {}", name, pattern, replicas, shards);
        String template = loadTemplate(name, replicas, shards);
        try (Body body = Body.from(template.getBytes(StandardCharsets.UTF_8), "application/json");
                Response response = client.generic().execute(Requests.create("PUT",
                        "/_template/" + name,
                        Collections.emptyList(),
                        Collections.emptyMap(),
                        body))) {
            // Any non-2xx status becomes an IOException; try-with-resources closes both the body
            // and the response.
            if (response.getStatus() < 200 || response.getStatus() >= 300) {
                throw new IOException("failed to create OpenSearch template " + name
                        + ", status=" + response.getStatus()
                        + ", reason=" + response.getReason());
            }
        }
    }

    String replaceParameters(String source, int replicas, int shards) {
        // Replacement repeats until nothing changes, so every occurrence of each placeholder is
        // filled in.
        return StringUtils.replaceEachRepeatedly(source,
                new String[] {"${replicas}", "${shards}"},
                new String[] {Integer.toString(replicas), Integer.toString(shards)});
    }

    String loadTemplate(String name, int replicas, int shards) {
        String path = "ocp/analyze/es/templates/" + name + ".json";
        try {
            // Guava throws IllegalArgumentException when the classpath resource is absent; that
            // and read errors are wrapped in a RuntimeException.
            URL url = Resources.getResource(path);
            String tplString = Resources.toString(url, StandardCharsets.UTF_8);
            return replaceParameters(tplString, replicas, shards);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
