/*
 * Database type for MySQL, with fixed driver settings, a pattern for an older driver variable in
 * build scripts, error classification and no default schema.
 */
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
        // Matches a line such as def mysql = files(...) and requires at least one character after
        // the equals sign.
        return "def\\s+mysql\\s*=.+";
    }

    @Override
    public boolean isTransientError(SQLException sqlException) {
        // The SQL state is shared by other errors, so the vendor code must match too.
        return "42000".equals(sqlException.getSQLState()) && sqlException.getErrorCode() == 1049;
    }

    @Nullable
    @Override
    public String getDefaultSchema(DbProperties dbProperties) {
        // There is no default schema, so callers always receive null.
        return null;
    }
}
