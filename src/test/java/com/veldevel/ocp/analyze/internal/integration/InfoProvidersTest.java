/*
 * Tests the tenant and database lookup providers with in-memory sources in place of the tenant
 * service and the database accessor. The tenant provider gets its supplier and scheduler at
 * construction and loads on init(); refresh(...) then takes a new supplier. The database provider
 * obtains an accessor per tenant from the factory and is expected to reuse what it loaded for that
 * tenant.
 */
package com.veldevel.ocp.analyze.internal.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.veldevel.ocp.analyze.service.common.TagEntry;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

class InfoProvidersTest {

    /**
     * Every fixture tenant has cluster id 10 and cluster name "c1"; obClusterId may be null.
     */
    static Tenant tenant(Long id, String name, Long obClusterId, Long obTenantId) {
        Tenant tenant = new Tenant();
        tenant.setId(id);
        tenant.setName(name);
        tenant.setClusterId(10L);
        tenant.setObClusterId(obClusterId);
        tenant.setClusterName("c1");
        tenant.setObTenantId(obTenantId);
        return tenant;
    }

    @Test
    void looksUpTenantsByIdIdentifierAndTags() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.initialize();
        // The second tenant has no obClusterId, and the assertions below expect it to be missing
        // from every lookup.
        TenantInfoProviderImpl provider = new TenantInfoProviderImpl(
            () -> List.of(tenant(1L, "t1", 100L, 1002L), tenant(2L, "unplaced", null, 1004L)), scheduler);
        // The scheduler is shut down right after init, so the assertions see only what init itself
        // loaded.
        provider.init();
        scheduler.shutdown();
        assertEquals(1, provider.allTenantInfo().size());
        assertEquals("t1", provider.getById(1).getName());
        assertEquals(1, provider.getByObIdentifier(100, "c1", 1002).getId());
        // The tags carry cluster id, cluster name and tenant id, which together identify tenant 1;
        // the extra "sys" tag must not stop the match.
        assertEquals(1, provider.getFromTags(List.of(new TagEntry("obClusterId", "100"),
            new TagEntry("obClusterName", "c1"), new TagEntry("tenant", "1002"), new TagEntry("sys", "0"))).getId());
        assertNull(provider.getById(2));

        // A failing source on refresh must leave the previously loaded tenants in place.
        provider.refresh(() -> {
            throw new IllegalStateException("tenant service down");
        });
        assertEquals("t1", provider.getById(1).getName());
    }

    @Test
    void looksUpDatabasesCachedPerTenant() {
        AtomicInteger calls = new AtomicInteger();
        // Counts accessor creations; each accessor lists one database, id 5, named "db" plus the
        // tenant id.
        ObAccessorFactory factory = tenantId -> {
            calls.incrementAndGet();
            return () -> () -> List.of(new ObAccessor.ObDatabase("db" + tenantId, 5));
        };
        DatabaseInfoProviderImpl provider = new DatabaseInfoProviderImpl(factory);
        assertEquals("db1002", provider.getByTenantAndId(1002, 5).getName());
        assertEquals(5, provider.getByTenantAndName(1002, "db1002").getId());
        assertNull(provider.getByTenantAndId(1002, 6));
        // Three lookups for tenant 1002 made a single factory call, so the tenant's databases were
        // cached.
        assertEquals(1, calls.get());
    }

}
