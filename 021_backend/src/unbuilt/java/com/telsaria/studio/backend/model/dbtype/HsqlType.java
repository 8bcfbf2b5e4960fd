/*
 * Server-mode HSQLDB type with uppercase identifiers and the fixed PUBLIC schema, which never
 * reports a missing database; its master URL comes from the DbType default.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.HsqlDbProperties;
import com.intellij.openapi.util.text.StringUtil;

import java.sql.SQLException;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class HsqlType extends DbType {
    public static final String ID = "hsql";

    HsqlType() {
        // Uses ';' as both the start separator and the parameter separator.
        super("HSQLDB", ID, "hsql", "jdbc:hsqldb:hsql://", null, ";", ";");
    }

    @Override
    public DbProperties createDbProperties() {
        return new HsqlDbProperties();
    }

    @Override
    public boolean matchDbIdentifierCase(String dbIdentifier) {
        // Same rule as the in-memory type: only non-empty, all-uppercase names match.
        return StringUtil.isNotEmpty(dbIdentifier) && dbIdentifier.equals(dbIdentifier.toUpperCase());
    }

    @NotNull
    @Override
    public String convertDbIdentifierCase(@NotNull String dbIdentifier) {
        return dbIdentifier.toUpperCase();
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        return false;
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        return "PUBLIC";
    }
}
