/*
 * Caches each tenant's databases in two maps, one keyed by tenant and id, the other by tenant and
 * name. Every lookup first calls updateCacheIfNecessary, which lets one caller reload a tenant
 * through databaseFunction on first use and then at most once per five minutes, on that caller's
 * own thread. The public constructor reads the list through the tenant's accessor; the
 * package-private one accepts any function.
 */
package com.veldevel.ocp.analyze.internal.integration;

import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DatabaseInfoProviderImpl implements DatabaseInfoProvider {

    private final Function<Long, List<DatabaseInfo>> databaseFunction;
    private final Map<String, DatabaseInfo> fromId = new ConcurrentHashMap<>();
    private final Map<String, DatabaseInfo> fromName = new ConcurrentHashMap<>();
    /**
     * Time of the last reload claim per tenant; 0 means none has happened yet.
     */
    private final Map<Long, AtomicLong> updateTimeByTenant = new ConcurrentHashMap<>();

    public DatabaseInfoProviderImpl(ObAccessorFactory obAccessorFactory) {
        this((Long tenantId) -> queryByTenantId(obAccessorFactory, tenantId));
    }

    DatabaseInfoProviderImpl(Function<Long, List<DatabaseInfo>> databaseFunction) {
        this.databaseFunction = databaseFunction;
    }

    static List<DatabaseInfo> queryByTenantId(ObAccessorFactory obAccessorFactory, long tenantId) {
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        return obAccessor.object().listDatabases().stream().map(obDatabase -> {
            DatabaseInfo ret = new DatabaseInfo();
            ret.tenantId = tenantId;
            ret.name = obDatabase.getDatabaseName();
            ret.id = obDatabase.getDatabaseId();
            return ret;
        }).collect(Collectors.toList());
    }

    /**
     * Only a caller whose compare-and-set succeeds reloads; the others return at once and read
     * whatever the cache holds. Example: with a stored time of 1000, a clock of 300999 is 299999
     * ms later, so nothing happens; at 301000 five minutes have passed and one winner reloads.
     */
    void updateCacheIfNecessary(long tenantId, long now) {
        AtomicLong updateTs = updateTimeByTenant.computeIfAbsent(tenantId, n -> new AtomicLong(0));
        if (updateTs.compareAndSet(0, now)) {
            doUpdateCache(tenantId);
            return;
        }
        long ts = updateTs.get();
        if (System.currentTimeMillis() - ts < TimeUnit.MINUTES.toMillis(5)) {
            return;
        }
        if (updateTs.compareAndSet(ts, now)) {
            doUpdateCache(tenantId);
        }
    }

    /**
     * A failed fetch is logged and leaves both the cache and the stored time unchanged, so the
     * next try waits another five minutes. Entries are only added or overwritten, never removed.
     */
    void doUpdateCache(long tenantId) {
        List<DatabaseInfo> databases;
        try {
            databases = databaseFunction.apply(tenantId);
        } catch (Exception e) {
            log.warn("fetch database info of tenant {} failed", tenantId, e);
            return;
        }
        for (DatabaseInfo databaseInfo : databases) {
            fromId.put(idKey(databaseInfo.tenantId, databaseInfo.id), databaseInfo);
            fromName.put(nameKey(databaseInfo.tenantId, databaseInfo.name), databaseInfo);
        }
    }

    @Override
    public DatabaseInfo getByTenantAndId(long tenantId, long id) {
        updateCacheIfNecessary(tenantId, System.currentTimeMillis());
        return fromId.get(idKey(tenantId, id));
    }

    @Override
    public DatabaseInfo getByTenantAndName(long tenantId, String name) {
        updateCacheIfNecessary(tenantId, System.currentTimeMillis());
        return fromName.get(nameKey(tenantId, name));
    }

    /**
     * Keys look like "7:42" for tenant 7 and database 42; names use the same form in their own
     * map.
     */
    static String idKey(long tenantId, long id) {
        return tenantId + ":" + id;
    }

    static String nameKey(long tenantId, String name) {
        return tenantId + ":" + name;
    }

}
