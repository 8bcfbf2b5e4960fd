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
     * Unlike the SQL Server pattern, this one also allows "$".
     */
    public static final Pattern DB_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9$_]+");

    MysqlType() {
        super("MySQL", ID, "mysql", "jdbc:mysql://", null, "?", "&");
    }

    protected MysqlType(@NotNull String caption, @NotNull String cubaDbmsId, @Nullable String urlPrefix, @Nullable String pathBackToRoot, @Nullable String connectionParamsPref, @Nullable String connectionParamsDelimiter) {
        // The id is fixed to ID; the caller's cubaDbmsId goes into the third super slot.
        super(caption, ID, cubaDbmsId,
                urlPrefix, pathBackToRoot, connectionParamsPref, connectionParamsDelimiter);
    }

    @Override
    public DbProperties createDbProperties() {
        return new MySqlDbProperties();
    }

    @Override
    public String getPrevDriverVarPattern() {
        // Matches a line such as "def mysql = ..." through to the end of the line.
        return "def\\s+mysql\\s*=.+";
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException ex) {
        // The SQL state and the vendor error code must both match; either one alone is not enough.
        return "42000".equals(ex.getSQLState()) && ex.getErrorCode() == 1049;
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
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any DbType can compare equal, not only MysqlType; the other side is read through its
        // getters.
        if (!(o instanceof DbType)) return false;
        DbType that = (DbType) o;
        return Objects.equal(caption, that.getCaption()) &&
                Objects.equal(id, that.getId()) &&
                Objects.equal(dbmsVersion, that.getDbmsVersion());
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals, so equal objects hash alike.
        return Objects.hashCode(caption, id, dbmsVersion);
    }
}
