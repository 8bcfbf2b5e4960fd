/*
 * Describes Amazon Redshift with PostgreSQL-style rules: "postgres" as its second identifier,
 * lower-case identifiers, a "currentSchema" schema defaulting to "public", SQLState 3D000 for a
 * missing database and a login timeout of 5. It adds a server URL built without a database name.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.RedshiftDbProperties;
import com.intellij.openapi.util.text.StringUtil;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.apache.commons.lang3.StringUtils;

public class RedshiftType extends AbstractDbType {

    public static final String ID = "redshift";

    RedshiftType() {
        // Parameters open with "?" and join with "&".
        super("Amazon Redshift", ID, "postgres", "jdbc:redshift://", null, "?", "&");
    }

    protected RedshiftType(@NotNull String caption, @NotNull String cubaDbmsId, @Nullable String urlPrefix, @Nullable String dbmsVersion, @Nullable String connectionParamStart, @Nullable String connectionParamSeparator) {
        super(caption, ID, cubaDbmsId, urlPrefix, dbmsVersion, connectionParamStart, connectionParamSeparator);
    }

    @Override
    public DbProperties createDbProperties() {
        return new RedshiftDbProperties();
    }

    @Override
    public boolean matchDbIdentifierCase(@Nullable String identifier) {
        // Non-empty and not all upper-case letters: "events" passes, "EVENTS" fails.
        return StringUtil.isNotEmpty(identifier) && !StringUtils.isAllUpperCase(identifier);
    }

    @NotNull
    @Override
    public String convertDbIdentifierCase(@NotNull String identifier) {
        return identifier.toLowerCase();
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        String schema = dbProperties.getConnectionParam("currentSchema");
        // An empty or spaces-only "currentSchema" gives "public".
        return StringUtil.isEmptyOrSpaces(schema) ? "public" : schema;
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        // Checks SQLState only, ignoring the error code.
        return "3D000".equals(e.getSQLState());
    }

    @Override
    public int getLoginTimeout() {
        return 5;
    }

    @Override
    public String getMasterUrl(@NotNull DbProperties dbProperties) {
        return "jdbc:redshift://" + dbProperties.getHost() + dbProperties.getConnectionParams();
    }
}
