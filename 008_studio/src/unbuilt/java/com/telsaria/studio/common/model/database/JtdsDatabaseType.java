package com.telsaria.studio.common.model.database;

import com.telsaria.studio.common.model.DatabaseConnection2;
import com.telsaria.studio.common.model.DatabaseType;

import javax.annotation.Nullable;

public class JtdsDatabaseType extends DatabaseConnection2 {

    public static final String JTDS_JDBC_DEPENDENCY = "net.sourceforge.jtds:jtds:1.2.4";
    public static final String JTDS_DRIVER_CLASS = "net.sourceforge.jtds.jdbc.Driver";

    public JtdsDatabaseType(DatabaseType type) {
        this.type = type;
        this.user = "sa";
        this.password = "saPass1";
        buildUrl("localhost", "db", "");
    }

    @Override
    public DatabaseType getType() {
        return type;
    }

    @Override
    public String getDriver() {
        return JTDS_DRIVER_CLASS;
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:jtds:sqlserver://";
    }

    /**
     * Among the database types shown here, only this one overrides the validation query.
     */
    @Nullable
    @Override
    public String getValidationQuery() {
        return "select 1";
    }

    @Override
    public String getJdbcDriverDependency() {
        return JTDS_JDBC_DEPENDENCY;
    }

}
