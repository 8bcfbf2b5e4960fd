package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.dbprop.MysqlProperties;

import java.sql.SQLException;

import javax.annotation.Nullable;

class MySqlDatabase extends DatabaseType {
    public static final String TYPE_CODE = "mysql";

    MySqlDatabase() {
        super("MySQL", TYPE_CODE);
    }

    @Override
    public DbProperties createDriverConfig(Project project) {
        return new MysqlProperties();
    }

    @Override
    public String getPrevDriverVarPattern() {
        // Matches an existing "def mysql = ..." line.
        return "def\\s+mysql\\s*=.+";
    }

    @Override
    public boolean isTransientError(SQLException sqlException) {
        // Either the SQL state or the vendor code alone marks the error as transient.
        return "42000".equals(sqlException.getSQLState()) || sqlException.getErrorCode() == 1049;
    }

    @Nullable
    @Override
    public String getDefaultSchema(DbProperties dbProperties) {
        // Null means no default schema.
        return null;
    }
}
