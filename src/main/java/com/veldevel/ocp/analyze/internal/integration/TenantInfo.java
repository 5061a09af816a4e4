/*
 * Describes one tenant with its local id, cluster and OB identifiers, and builds the string key
 * used for lookups by OB identity.
 */
package com.veldevel.ocp.analyze.internal.integration;

import lombok.Getter;

@Getter
public class TenantInfo {

    long id;
    Long clusterId;
    String name;
    String clusterName;
    long obClusterId;
    long obTenantId;

    /**
     * Unboxes clusterId, so it throws NullPointerException when that field is null.
     */
    public long getClusterId() {
        return clusterId;
    }

    /**
     * Joins the three parts with "|", e.g. 3, "c1", 1002 gives "3|c1|1002".
     */
    public static String identifier(long obClusterId, String clusterName, long obTenantId) {
        return obClusterId + "|" + clusterName + "|" + obTenantId;
    }

    public String identifier() {
        return identifier(obClusterId, clusterName, obTenantId);
    }

    @Override
    public String toString() {
        return "TenantInfo{" +
                "id=" + id +
                ", clusterId=" + clusterId +
                ", name='" + name + '\'' +
                ", clusterName='" + clusterName + '\'' +
                ", obClusterId=" + obClusterId +
                ", obTenantId=" + obTenantId +
                '}';
    }

}
