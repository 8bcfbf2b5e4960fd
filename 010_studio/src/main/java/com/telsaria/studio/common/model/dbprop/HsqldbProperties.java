/*
 * Fills in default connection settings for the HSQL type and names its JDBC driver class, URL
 * scheme and driver dependency coordinate.
 */
package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

public class HsqldbProperties extends DbProperties {

    public HsqldbProperties() {
        this.dbType = DbType.HSQL;
        this.user = "sa";

        // Only the user is assigned here; no password is set, unlike the other subclasses.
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
