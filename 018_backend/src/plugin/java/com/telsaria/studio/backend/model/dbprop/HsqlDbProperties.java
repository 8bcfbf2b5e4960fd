package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

public class HsqlDbProperties extends DbProperties {

    public static final String NEW_PROJECT_HOST = "localhost:9010";

    public HsqlDbProperties() {
        this.dbType = DbType.HSQL;
        this.user = "sa";
        // Runs after dbType is set, building the URL for host "localhost" and database "db".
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
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        return "org.hsqldb:hsqldb:2.4.1";
    }

}
