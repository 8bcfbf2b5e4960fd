/*
 * Holds settings for an HSQL server database: a fixed type, default user, driver class and
 * dependency. The constructor builds a localhost URL for database db with no parameters through
 * the inherited setUrl. NEW_PROJECT_HOST exposes a host-and-port pair for callers.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.DbType;

public class HsqlDbProperties extends DbProperties {

    public static final String NEW_PROJECT_HOST = "localhost:9010";

    public HsqlDbProperties() {
        this.dbType = DbType.HSQL;
        this.user = "sa";
        setUrl("localhost", "db", "");
    }

    @Override
    public String getDriver() {
        return "org.hsqldb.jdbc.JDBCDriver";
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        return "org.hsqldb:hsqldb:2.4.1";
    }
}
