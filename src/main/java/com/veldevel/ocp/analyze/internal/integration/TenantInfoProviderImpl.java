/*
 * Keeps an in-memory snapshot of all tenants from the tenant service and serves lookups from it
 * without calling the service. Each refresh fetches the full list, converts it to TenantInfo, then
 * swaps in a new list and two new maps, keyed by identifier string and by id. init runs the first
 * refresh and schedules the rest on the given scheduler; a failed fetch is logged and the previous
 * snapshot stays.
 */
package com.veldevel.ocp.analyze.internal.integration;

import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.Tenant;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Slf4j
public class TenantInfoProviderImpl implements TenantInfoProvider {

    private final TenantService tenantService;
    private final ThreadPoolTaskScheduler scheduler;

    /**
     * Each field is replaced whole on refresh and never changed in place, so readers always see a
     * complete list or map. They stay empty until a refresh succeeds.
     */
    private volatile List<TenantInfo> allTenantInfo = Collections.emptyList();
    private volatile Map<String, TenantInfo> fromIdentifier = Collections.emptyMap();
    private volatile Map<Long, TenantInfo> fromId = Collections.emptyMap();

    public TenantInfoProviderImpl(TenantService tenantService, ThreadPoolTaskScheduler scheduler) {
        this.tenantService = tenantService;
        this.scheduler = scheduler;
    }

    /**
     * Loads once right away, then every 60 seconds, starting one minute later. Call this before
     * any lookup, because the maps start empty.
     */
    public void init() {
        // Runs on the caller's thread; if it fails, lookups return null and the list stays empty
        // until a scheduled refresh succeeds.
        refresh();
        scheduler.scheduleAtFixedRate(this::refresh, Instant.now().plusSeconds(60), Duration.ofSeconds(60));
    }

    @Override
    public List<TenantInfo> allTenantInfo() {
        return allTenantInfo;
    }

    @Override
    public TenantInfo getByObIdentifier(long obClusterId, String clusterName, long obTenantId) {
        return fromIdentifier.get(TenantInfo.identifier(obClusterId, clusterName, obTenantId));
    }

    @Override
    public TenantInfo getById(long id) {
        return fromId.get(id);
    }

    void refresh() {
        refresh(this::fetchAllTenantInfo);
    }

    /**
     * Takes the supplier as a parameter so any list source can be plugged in. The list field is
     * set before the maps are built, so for a short time it can be newer than the maps; when
     * identifiers or ids repeat, the later tenant in the list wins.
     */
    void refresh(Supplier<List<TenantInfo>> tenantInfoFunc) {
        List<TenantInfo> allTenantInfo;
        try {
            allTenantInfo = tenantInfoFunc.get();
        } catch (Exception e) {
            log.warn("fetch tenant info failed", e);
            return;
        }
        this.allTenantInfo = allTenantInfo;
        Map<String, TenantInfo> fromIdentifier = new HashMap<>();
        Map<Long, TenantInfo> fromId = new HashMap<>();
        for (TenantInfo tenantInfo : allTenantInfo) {
            String identifier = tenantInfo.identifier();
            fromIdentifier.put(identifier, tenantInfo);
            fromId.put(tenantInfo.getId(), tenantInfo);
        }
        this.fromIdentifier = fromIdentifier;
        this.fromId = fromId;
    }

    public List<TenantInfo> fetchAllTenantInfo() {
        List<Tenant> tenants = tenantService.listAllTenant();
        // Tenants lacking an OB tenant id or an OB cluster id are dropped, since toTenantInfo
        // unboxes both into long fields; clusterId stays a Long and may be null.
        return tenants.stream().filter(tenant -> tenant.getObTenantId() != null && tenant.getObClusterId() != null)
                .map(TenantInfoProviderImpl::toTenantInfo).collect(Collectors.toList());
    }

    static TenantInfo toTenantInfo(Tenant tenant) {
        TenantInfo ret = new TenantInfo();
        ret.id = tenant.getId();
        ret.name = tenant.getName();
        ret.clusterId = tenant.getClusterId();
        ret.obClusterId = tenant.getObClusterId();
        ret.clusterName = tenant.getClusterName();
        ret.obTenantId = tenant.getObTenantId();
        return ret;
    }

}
