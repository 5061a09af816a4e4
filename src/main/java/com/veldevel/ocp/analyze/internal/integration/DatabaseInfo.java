/*
 * Plain holder of a tenant database's id and name, exposing only getters.
 */
package com.veldevel.ocp.analyze.internal.integration;

import lombok.Getter;

@Getter
public class DatabaseInfo {

    long tenantId;
    long id;
    String name;

}
