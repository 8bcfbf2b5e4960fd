/*
 * Describes a PostgreSQL connection: "cuba" credentials, a localhost URL for database "db", and
 * the driver class, URL prefix and dependency coordinates.
 */
package com.telsaria.studio.common.model.database;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

public class PostgresDatabaseType extends DbProperties {

    public PostgresDatabaseType() {
        this.dbType = DbType.POSTGRES;
        this.user = "cuba";
        this.password = "cuba";
        setUrl("localhost", "db", "");
    }

    @Override
    public String getDriver() {
        return "org.postgresql.Driver";
    }

    @Override
    public String getUrlPrefix() {
        // The prefix ends with "//", so the host follows it directly.
        return "jdbc:postgresql://";
    }

    @Override
    public String getJdbcDriverDependency() {
        return "org.postgresql:postgresql:9.4.1212";
    }

}
