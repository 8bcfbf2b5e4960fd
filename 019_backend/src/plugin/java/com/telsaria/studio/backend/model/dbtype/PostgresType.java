/*
 * Describes PostgreSQL: lower-case identifier handling, a schema read from the "currentSchema"
 * connection parameter, SQLState 3D000 as the missing-database signal and a login timeout of 5.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.PostgresDbProperties;
import com.intellij.openapi.util.text.StringUtil;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.apache.commons.lang3.StringUtils;

public class PostgresType extends AbstractDbType {

    public static final String ID = "postgres";

    PostgresType() {
        super("PostgreSQL", ID, ID, "jdbc:postgresql://", null, "?", "&");
    }

    protected PostgresType(@NotNull String caption, @NotNull String cubaDbmsId, @Nullable String urlPrefix, @Nullable String dbmsVersion, @Nullable String connectionParamStart, @Nullable String connectionParamSeparator) {
        super(caption, ID, cubaDbmsId, urlPrefix, dbmsVersion, connectionParamStart, connectionParamSeparator);
    }

    @Override
    public DbProperties createDbProperties() {
        return new PostgresDbProperties();
    }

    @Override
    public boolean matchDbIdentifierCase(@Nullable String identifier) {
        // Accepts any non-empty string that is not made entirely of upper-case letters: "users",
        // "Users" and "APP_1" pass, "USERS" fails.
        return StringUtil.isNotEmpty(identifier) && !StringUtils.isAllUpperCase(identifier);
    }

    @NotNull
    @Override
    public String convertDbIdentifierCase(@NotNull String identifier) {
        // Example: "Users" becomes "users", which then passes matchDbIdentifierCase.
        return identifier.toLowerCase();
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        // Only the SQLState is checked; the vendor error code is ignored.
        return "3D000".equals(e.getSQLState());
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        String schema = dbProperties.getConnectionParam("currentSchema");
        // Falls back to "public" when the parameter is empty or only spaces; "sales" is returned
        // as is.
        return StringUtil.isEmptyOrSpaces(schema) ? "public" : schema;
    }

    @Override
    public int getLoginTimeout() {
        return 5;
    }
}
