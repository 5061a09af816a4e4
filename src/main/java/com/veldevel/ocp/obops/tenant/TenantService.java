package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.obops.tenant.model.Tenant;

import java.util.List;

/**
 * Lists the tenants under management; handed in by the library's caller.
 */
public interface TenantService {

    List<Tenant> listAllTenant();

}
