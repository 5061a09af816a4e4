/*
 * Finds tenants by local id or by OB cluster id, cluster name and tenant id, and can read those
 * three values from a set of tags.
 */
package com.veldevel.ocp.analyze.internal.integration;

import com.veldevel.ocp.analyze.service.common.TagEntry;

import java.util.Collection;
import java.util.List;

public interface TenantInfoProvider {

    List<TenantInfo> allTenantInfo();

    TenantInfo getByObIdentifier(long obClusterId, String clusterName, long obTenantId);

    TenantInfo getById(long id);

    /**
     * Returns null for null tags without doing a lookup. A missing tag or a value that fails to
     * parse keeps the default 0, "" or 0, and a later tag with the same name wins. Example:
     * obClusterId=3, obClusterName=c1 and tenant=1002 look up "3|c1|1002".
     */
    default TenantInfo getFromTags(Collection<TagEntry> tags) {
        if (tags == null) {
            return null;
        }
        long obClusterId = 0;
        String clusterName = "";
        long obTenantId = 0;
        for (TagEntry tag : tags) {
            String valueStr = tag.getValue();
            try {
                switch (tag.getName()) {
                    case "obClusterId":
                        obClusterId = Long.parseLong(valueStr);
                        break;
                    case "obClusterName":
                        clusterName = valueStr;
                        break;
                    case "tenant":
                        obTenantId = Long.parseLong(valueStr);
                        break;
                }
            } catch (Exception ignored) {
                // ignore
            }
        }
        return getByObIdentifier(obClusterId, clusterName, obTenantId);
    }

}
