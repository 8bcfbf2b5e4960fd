package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

/**
 * PostgreSQL DB properties
 */
public class PostgresDbProperties
        extends DbProperties {

    public PostgresDbProperties() {
        dbType = DbType.POSTGRES;
        user = "cuba";
        password = "cuba";
        // Default URL for host "localhost", database "db", with no params.
        setUrl("localhost", "db", "");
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
        // Fixed driver version written into the build's dependency declaration.
        return "org.postgresql:postgresql:9.4.1212";
    }
}
