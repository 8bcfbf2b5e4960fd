/*
 * PostgreSQL variant of DbType that treats lower case as the native identifier case and defaults
 * the schema to public. SQL state 3D000 alone marks a missing database.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.PostgresDbProperties;
import com.intellij.openapi.util.text.StringUtil;

import java.sql.SQLException;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class PostgresType extends DbType {

    public static final String ID = "postgres";

    PostgresType() {
        super("PostgreSQL", ID, ID, "jdbc:postgresql://", null, "?", "&");
    }

    @Override
    public DbProperties createDbProperties() {
        return new PostgresDbProperties();
    }

    @Override
    public boolean matchDbIdentifierCase(@Nullable String identifier) {
        // True when upper-casing changes the string: 'orders' and 'Orders' match, while 'ORDERS',
        // '123', an empty string and null do not.
        return StringUtil.isNotEmpty(identifier) &&
                !identifier.equals(identifier.toUpperCase());
    }

    @Override
    public String convertDbIdentifierCase(@NotNull String identifier) {
        return identifier.toLowerCase();
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        // Only the SQL state is checked, and the error code is ignored.
        return "3D000".equals(e.getSQLState());
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        String schema = dbProperties.getConnectionParam("currentSchema");
        // A currentSchema that is null, empty or only whitespace yields 'public'.
        return StringUtil.isEmptyOrSpaces(schema) ? "public" : schema;
    }

    @Override
    public int getLoginTimeout() {
        return 5;
    }
}
