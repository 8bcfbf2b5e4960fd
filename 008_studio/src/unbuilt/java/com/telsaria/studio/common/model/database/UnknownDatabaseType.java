package com.telsaria.studio.common.model.database;

import com.telsaria.studio.common.model.DatabaseConnection2;
import com.telsaria.studio.common.model.DatabaseType;

/**
 * Used for DatabaseType.UNKNOWN. No user or password is set, and the driver and dependency are the
 * literal "unknown".
 */
public class UnknownDatabaseType extends DatabaseConnection2 {

    public UnknownDatabaseType() {
        this.type = DatabaseType.UNKNOWN;
        buildUrl("localhost", "db", "");
    }

    @Override
    public String getDriver() {
        return "unknown";
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:unknown://";
    }

    @Override
    public String getJdbcDriverDependency() {
        return "unknown";
    }

}
