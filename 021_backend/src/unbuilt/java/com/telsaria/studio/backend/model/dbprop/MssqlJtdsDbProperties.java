/*
 * Holds SQL Server settings for the jTDS driver. The type comes from the caller, and the
 * credentials, driver class and dependency are fixed. Unlike MssqlDbProperties, it keeps the
 * inherited URL building and parsing.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.DbType;

import org.jetbrains.annotations.NotNull;

public class MssqlJtdsDbProperties extends DbProperties {

    public static final String JDBC_DRIVER_DEPENDENCY = "net.sourceforge.jtds:jtds:1.3.1";

    public static final String DRIVER_CLASS_NAME = "net.sourceforge.jtds.jdbc.Driver";

    public MssqlJtdsDbProperties(DbType dbType) {
        this.dbType = dbType;
        this.user = "sa";
        this.password = "saPass1";
        setUrl("localhost", "db", "");
    }

    @Override
    public DbType getType() {
        return this.dbType;
    }

    @Override
    public String getDriver() {
        return DRIVER_CLASS_NAME;
    }

    @NotNull
    @Override
    public String getValidationQuery() {
        // Sets "select 1" as the validation query instead of the inherited one, and it is declared
        // non-null.
        return "select 1";
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        return JDBC_DRIVER_DEPENDENCY;
    }
}
