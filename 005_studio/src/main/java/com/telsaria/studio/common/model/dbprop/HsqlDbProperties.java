/*
 * Supplies fixed HSQL driver, URL prefix and driver dependency, and a constructor that sets user
 * "sa" and builds a localhost URL for database "db".
 */
package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

/**
 * HSQL DB properties
 */
public class HsqlDbProperties
        extends DbProperties {

    public HsqlDbProperties() {
        dbType = DbType.HSQL;
        user = "sa";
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
