/*
 * MySQL variant of DbType that builds MySqlDbProperties, finds an old def mysql driver line in a
 * build script and detects the unknown-database error. It reports no schema and defines equality
 * on caption, id and dbmsVersion.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.google.common.base.Objects;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.MySqlDbProperties;

import java.sql.SQLException;

import javax.annotation.Nullable;

public class MysqlType extends DbType {

    public static final String ID = "mysql";

    MysqlType() {
        super("MySQL", ID, ID, "jdbc:mysql://", null, "?", "&");
    }

    @Override
    public DbProperties createDbProperties() {
        return new MySqlDbProperties();
    }

    @Override
    public String getPrevDriverVarPattern() {
        // '.+' stops at a line break, so the match runs only to the end of the def line.
        return "def\\s+mysql\\s*=.+";
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        // The SQL state is shared by other errors, so the error code must match too.
        return "42000".equals(e.getSQLState()) && e.getErrorCode() == 1049;
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // Accepts any DbType, not only MysqlType, so another subclass with the same three field
        // values compares equal.
        if (!(o instanceof DbType)) return false;

        DbType dbType = (DbType) o;

        return Objects.equal(caption, dbType.caption) &&
                Objects.equal(id, dbType.id) &&
                Objects.equal(dbmsVersion, dbType.dbmsVersion);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects get equal hash
        // codes.
        return Objects.hashCode(caption, id, dbmsVersion);
    }
}
