/*
 * Describes an HSQL connection: it sets the HSQL type, the "sa" user and a default localhost URL,
 * and supplies the driver class, URL prefix and driver dependency coordinates.
 */
package com.telsaria.studio.common.model.database;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

public class HsqlDatabaseType extends DbProperties {

    public HsqlDatabaseType() {
        this.dbType = DbType.HSQL;
        this.user = "sa";
        setUrl("localhost", "db", "");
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
