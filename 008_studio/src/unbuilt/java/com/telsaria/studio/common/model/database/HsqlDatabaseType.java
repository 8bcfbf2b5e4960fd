package com.telsaria.studio.common.model.database;

import com.telsaria.studio.common.model.DatabaseConnection2;
import com.telsaria.studio.common.model.DatabaseType;

/**
 * HSQL connection defaults: user "sa" and no password. The URL is built for host localhost and
 * database db with no extra params.
 */
public class HsqlDatabaseType extends DatabaseConnection2 {

    public HsqlDatabaseType() {
        this.type = DatabaseType.HSQL;
        this.user = "sa";
        buildUrl("localhost", "db", "");
    }

    @Override
    public String getDriver() {
        return "org.hsqldb.jdbc.JDBCDriver";
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:hsqldb:hsql://";
    }

    @Override
    public String getJdbcDriverDependency() {
        return "org.hsqldb:hsqldb:2.2.9";
    }

}
