/*
 * Holds SQL Server settings for the jTDS driver. The DbType comes from the caller, and the
 * defaults are the sa user and its password, a fixed driver class and URL prefix, "select 1" as
 * the validation query, and one dependency for every project group.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

import javax.annotation.Nullable;

public class MssqlJtdsDbProperties extends DbProperties {

    public static final String JDBC_DRIVER_DEPENDENCY = "net.sourceforge.jtds:jtds:1.3.1";
    public static final String DRIVER_CLASS_NAME = "net.sourceforge.jtds.jdbc.Driver";

    /**
     * Stores whatever type it is given, so getType reports the caller's type rather than a fixed
     * one.
     */
    public MssqlJtdsDbProperties(DbType type) {
        this.dbType = type;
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

    @Override
    public @Nullable String getValidationQuery() {
        return "select 1";
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        return JDBC_DRIVER_DEPENDENCY;
    }

}
