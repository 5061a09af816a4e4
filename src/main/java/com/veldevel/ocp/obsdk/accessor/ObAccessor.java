package com.veldevel.ocp.obsdk.accessor;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Access to one tenant's database objects; handed in by the library's caller.
 */
public interface ObAccessor {

    ObjectAccessor object();

    interface ObjectAccessor {

        List<ObDatabase> listDatabases();

    }

    @Getter
    @AllArgsConstructor
    class ObDatabase {

        private final String databaseName;

        private final long databaseId;

    }

}
