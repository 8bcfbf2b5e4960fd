/*
 * Describes a SQL Server connection made through the jTDS driver, supplying the driver class, URL
 * prefix, dependency coordinates and a validation query.
 */
package com.telsaria.studio.common.model.database;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

import javax.annotation.Nullable;

public class JtdsDatabaseType extends DbProperties {

    public static final String JTDS_JDBC_DEPENDENCY = "net.sourceforge.jtds:jtds:1.2.4";
    public static final String JTDS_DRIVER_CLASS = "net.sourceforge.jtds.jdbc.Driver";

    /**
     * The caller picks the DbType, so one class can back more than one type; getType returns that
     * stored value.
     */
    public JtdsDatabaseType(DbType type) {
        this.dbType = type;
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
        return JTDS_DRIVER_CLASS;
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:jtds:sqlserver://";
    }

    @Nullable
    @Override
    public String getValidationQuery() {
        // Returns a fixed one-row query, never null despite the annotation.
        return "select 1";
    }

    @Override
    public String getJdbcDriverDependency() {
        return JTDS_JDBC_DEPENDENCY;
    }

}
