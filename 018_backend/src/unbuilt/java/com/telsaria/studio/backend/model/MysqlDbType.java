/*
 * Describes MySQL, which matches its driver variable line by name alone and supplies no schema
 * name.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.dbprop.MySqlDbProperties;

import java.sql.SQLException;

import javax.annotation.Nullable;

class MysqlDbType extends DbType {

    public static final String ID = "mysql";

    MysqlDbType() {
        super("MySQL", ID);
    }

    @Override
    public DbProperties createDbProperties() {
        return new MySqlDbProperties();
    }

    @Override
    public String getPrevDriverVarPattern()  {
        // Unlike the base pattern, anything after the equals sign matches, so an unquoted value is
        // found too.
        return "def\\s+" + ID + "\\s*=.+";
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        // The SQL state is shared by other errors, so the vendor error code must match too.
        return "42000".equals(e.getSQLState()) && e.getErrorCode() == 1049;
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        // Returns null, so no schema name is supplied for this kind.
        return null;
    }
}
