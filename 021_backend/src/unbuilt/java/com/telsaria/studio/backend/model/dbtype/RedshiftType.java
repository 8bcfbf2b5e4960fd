/*
 * Redshift variant of DbType that matches PostgresType for identifier case, the schema default and
 * missing-database detection but has its own URL prefix and properties class. Its master URL is
 * built from the host and connection parameters only.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.RedshiftDbProperties;
import com.intellij.openapi.util.text.StringUtil;

import java.sql.SQLException;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class RedshiftType extends DbType {

    public static final String ID = "redshift";

    RedshiftType() {
        // The third argument is PostgresType.ID, not ID, filling the slot that MssqlType always
        // fills with its own ID.
        super("Amazon Redshift", ID, PostgresType.ID, "jdbc:redshift://", null, "?", "&");
    }

    @Override
    public DbProperties createDbProperties() {
        return new RedshiftDbProperties();
    }

    @Override
    public boolean matchDbIdentifierCase(@Nullable String identifier) {
        return StringUtil.isNotEmpty(identifier) &&
                !identifier.equals(identifier.toUpperCase());
    }

    @Override
    public String convertDbIdentifierCase(@NotNull String identifier) {
        return identifier.toLowerCase();
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        String schema = dbProperties.getConnectionParam("currentSchema");
        return StringUtil.isEmptyOrSpaces(schema) ? "public" : schema;
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        return "3D000".equals(e.getSQLState());
    }

    @Override
    public int getLoginTimeout() {
        return 5;
    }

    @Override
    public String getMasterUrl(@NotNull DbProperties dbProperties) {
        // No port or database name is added, and the connection parameter string follows the host
        // directly.
        return "jdbc:redshift://" + dbProperties.getHost() + dbProperties.getConnectionParams();
    }
}
