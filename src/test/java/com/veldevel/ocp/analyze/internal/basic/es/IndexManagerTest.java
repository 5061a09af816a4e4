/*
 * Tests IndexManager against the shared in-JVM OpenSearch node: how it names daily slices from
 * instants, how its installed template shapes a plainly created index, how its first cleanup
 * deletes expired slices, and whether naming holds under heavy parallel use. Each test that writes
 * uses its own index prefix, so the tests do not see each other's slices on the shared node.
 */
package com.veldevel.ocp.analyze.internal.basic.es;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.analyze.test.OpenSearchNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.opensearch.client.opensearch.OpenSearchClient;

class IndexManagerTest {

    @Test
    void installsTemplateAndNamesDailySlices() throws Exception {
        // The helper starts the manager, which installs template "ocp_log" with pattern
        // "ocp_log_*", and prefix "ocp_log_names_" matches that pattern.
        IndexManager indexManager = OpenSearchNode.indexManager("ocp_log", "ocp_log_names_", 3);
        LocalDate today = LocalDate.now();
        // Noon keeps the range below inside whole days: noon plus 172799 s is 11:59:59 two days
        // later, so the range covers exactly today, tomorrow and the day after.
        Instant noon = today.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant();
        String[] names = {name(today), name(today.plusDays(1)), name(today.plusDays(2))};
        assertEquals(names[0], indexManager.indexName(noon));
        assertArrayEquals(names, indexManager.indexNames(noon, noon.plusSeconds(2 * 86400 - 1)));

        OpenSearchClient client = OpenSearchNode.client();
        // The index is created with no settings or mappings, so three shards and a keyword "app"
        // field can only come from the template.
        client.indices().create(c -> c.index(names[0]));
        assertEquals(3, client.indices().getSettings(s -> s.index(names[0])).get(names[0]).settings().index().numberOfShards());
        assertEquals("keyword", client.indices().getMapping(m -> m.index(names[0]))
            .get(names[0]).mappings().properties().get("app")._kind().jsonValue());
    }

    /**
     * Builds the name the manager is expected to produce, for example 2020-01-01 gives
     * "ocp_log_names_20200101".
     */
    static String name(LocalDate day) {
        return "ocp_log_names_" + day.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /** start() runs the first cleanup at once: slices older than seven days go, others stay. */
    @Test
    void deletesExpiredSlicesOnSchedule() throws Exception {
        OpenSearchClient client = OpenSearchNode.client();
        String today = "ocp_log_expiry_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // The indices exist before the manager starts: one dated far in the past, one whose suffix
        // is not a date, and today's slice.
        for (String index : new String[] {"ocp_log_expiry_20200101", "ocp_log_expiry_backup", today}) {
            client.indices().create(c -> c.index(index));
        }
        IndexManager indexManager = OpenSearchNode.indexManager("ocp_log", "ocp_log_expiry_", 1);
        // Polls for at most 100 × 100 ms, that is ten seconds, until the old slice is gone.
        for (int i = 0; i < 100 && exists("ocp_log_expiry_20200101"); i++) {
            Thread.sleep(100);
        }
        indexManager.stop();
        assertFalse(exists("ocp_log_expiry_20200101"));
        // "backup" does not parse as a yyyyMMdd suffix, and the test expects such an index to be
        // left alone.
        assertTrue(exists("ocp_log_expiry_backup"));
        assertTrue(exists(today));
    }

    /** The cleanup thread, the writers and concurrent summary tasks name slices through one manager. */
    @Test
    void namesSlicesFromManyThreadsAtOnce() {
        // No client, scheduler or start() is set up here, so naming must need only the prefix and
        // suffix format.
        IndexManager indexManager = new IndexManager();
        indexManager.setIndexPrefix("p_");
        indexManager.setIndexSuffixFormat("yyyyMMdd");
        Instant[] times = {Instant.parse("2020-01-01T12:00:00Z"), Instant.now()};
        String[] names = {indexManager.indexName(times[0]), indexManager.indexName(times[1])};
        // Two hundred thousand parallel calls alternate between the two instants, and each result
        // is compared with the name computed on one thread; any mixed-up result makes the count
        // non-zero.
        assertEquals(0, IntStream.range(0, 200_000).parallel()
            .filter(i -> !indexManager.indexName(times[i % 2]).equals(names[i % 2])).count());
    }

    static boolean exists(String index) throws Exception {
        return OpenSearchNode.client().indices().exists(e -> e.index(index)).value();
    }

}
