/*
 * Looks up a tenant's database by its numeric id or by its name.
 */
package com.veldevel.ocp.analyze.internal.integration;

public interface DatabaseInfoProvider {

    DatabaseInfo getByTenantAndId(long tenantId, long id);

    DatabaseInfo getByTenantAndName(long tenantId, String name);

}
