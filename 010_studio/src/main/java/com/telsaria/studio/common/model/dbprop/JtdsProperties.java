/*
 * Holds connection defaults for the jTDS driver. The DbType comes from the caller, so one class
 * can back more than one type, and getType returns that stored value. It also supplies a
 * validation query, which the HSQL, MYSQL, ORACLE and POSTGRES classes do not override.
 */
package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

import javax.annotation.Nullable;

public class JtdsProperties extends DbProperties {
    public static final String JDBC_DRIVER_DEPENDENCY = "net.sourceforge.jtds:jtds:1.3.1";
    public static final String DRIVER_CLASS = "net.sourceforge.jtds.jdbc.Driver";

    public JtdsProperties(DbType dbType) {
        this.dbType = dbType;
        this.user = "sa";
        this.password = "saPass1";

        setUrl("localhost", "db", "");
    }

    @Override
    public DbType getType() {
        return dbType;
    }

    @Override
    public String getDriver() {
        return DRIVER_CLASS;
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:jtds:sqlserver://";
    }

    @Nullable
    @Override
    public String getValidationQuery() {
        // The statement reads no table, so it runs on any database this driver reaches.
        return "select 1";
    }

    @Override
    public String getJdbcDriverDependency() {
        return JDBC_DRIVER_DEPENDENCY;
    }
}
