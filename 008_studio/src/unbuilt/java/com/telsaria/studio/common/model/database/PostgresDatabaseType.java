package com.telsaria.studio.common.model.database;

import com.telsaria.studio.common.model.DatabaseConnection2;
import com.telsaria.studio.common.model.DatabaseType;

/**
 * PostgreSQL defaults: user and password "cuba" and database db on localhost.
 */
public class PostgresDatabaseType extends DatabaseConnection2 {

    public PostgresDatabaseType() {
        this.type = DatabaseType.POSTGRES;
        this.user = "cuba";
        this.password = "cuba";
        buildUrl("localhost", "db", "");
    }

    @Override
    public String getDriver() {
        return "org.postgresql.Driver";
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:postgresql://";
    }

    @Override
    public String getJdbcDriverDependency() {
        // The driver version is pinned. Changing it changes the generated build dependency.
        return "org.postgresql:postgresql:9.4.1212";
    }

}
