package com.veldevel.ocp.obops.tenant.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A tenant under management and the cluster it lives in.
 */
@Getter
@Setter
public class Tenant {

    private Long id;

    private String name;

    private Long clusterId;

    private Long obClusterId;

    private String clusterName;

    private Long obTenantId;

}
