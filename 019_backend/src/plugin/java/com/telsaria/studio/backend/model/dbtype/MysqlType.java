/*
 * Describes MySQL: constructor values plus overrides for its properties object, driver-variable
 * pattern, missing-database test and allowed database-name characters, with no schema. It also
 * defines equality by caption, id and version, so it can equal any DbType with the same three
 * values, not only another MysqlType.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.google.common.base.Objects;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.MySqlDbProperties;

import java.sql.SQLException;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MysqlType extends AbstractDbType {

    public static final String ID = "mysql";

    /**
     * Allows only letters, digits, "$" and "_", e.g. "shop_db$1".
     */
    public static final Pattern DB_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9$_]+");

    MysqlType() {
        super("MySQL", ID, ID, "jdbc:mysql://", null, "?", "&");
    }

    protected MysqlType(@NotNull String caption, @NotNull String cubaDbmsId, @Nullable String urlPrefix, @Nullable String dbmsVersion, @Nullable String connectionParamStart, @Nullable String connectionParamSeparator) {
        // Always passes ID as the type id; the caller's value becomes only the second identifier.
        super(caption, ID, cubaDbmsId, urlPrefix, dbmsVersion, connectionParamStart, connectionParamSeparator);
    }

    @Override
    public DbProperties createDbProperties() {
        return new MySqlDbProperties();
    }

    @Override
    public String getPrevDriverVarPattern() {
        // Matches a line such as "def mysql = 'x'", with any spacing around the equals sign.
        return "def\\s+mysql\\s*=.+";
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        // Both checks must hold, since SQLState 42000 alone also covers syntax and access errors.
        return "42000".equals(e.getSQLState()) && e.getErrorCode() == 1049; // Unknown database
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        return null;
    }

    @NotNull
    @Override
    public Pattern getDbNamePattern() {
        return DB_NAME_PATTERN;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DbType)) return false;

        DbType that = (DbType) obj;
        return Objects.equal(this.caption, that.getCaption())
                && Objects.equal(this.id, that.getId())
                && Objects.equal(this.dbmsVersion, that.getDbmsVersion());
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals so equal objects hash alike.
        return Objects.hashCode(caption, id, dbmsVersion);
    }
}
