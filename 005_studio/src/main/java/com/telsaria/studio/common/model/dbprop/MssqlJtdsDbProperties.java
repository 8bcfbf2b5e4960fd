package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

import javax.annotation.Nullable;

/**
 * MSSQL DB properties
 */
public class MssqlJtdsDbProperties
        extends DbProperties {

    public static final String JDBC_DRIVER_DEPENDENCY = "net.sourceforge.jtds:jtds:1.3.1";
    public static final String DRIVER_CLASS_NAME = "net.sourceforge.jtds.jdbc.Driver";

    public MssqlJtdsDbProperties(DbType dbType) {
        this.dbType = dbType;
        user = "sa";
        password = "saPass1";
        setUrl("localhost", "db", "");
    }

    @Override
    public DbType getType() {
        return dbType;
    }

    @Override
    public String getDriver() {
        return DRIVER_CLASS_NAME;
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:jtds:sqlserver://";
    }

    @Nullable
    @Override
    public String getValidationQuery() {
        // Always returns this fixed query instead of the inherited one.
        return "select 1";
    }

    @Override
    public String getJdbcDriverDependency() {
        return JDBC_DRIVER_DEPENDENCY;
    }
}
