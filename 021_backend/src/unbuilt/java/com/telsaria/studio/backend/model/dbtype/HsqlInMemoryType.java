/*
 * In-memory HSQLDB type. It shares dbms id "hsql" with HsqlType but has its own id, a fixed master
 * URL and the fixed PUBLIC schema, and it treats identifiers as uppercase.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.HsqlInMemDbProperties;
import com.intellij.openapi.util.text.StringUtil;

import java.sql.SQLException;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class HsqlInMemoryType extends DbType {

    public static final String ID = "hsqlinmem";
    private static final String MASTER_URL = "jdbc:hsqldb:mem:";
    private static final String SCHEMA = "PUBLIC";

    HsqlInMemoryType() {
        // The master URL doubles as the URL prefix, and no start separator is set.
        super("HSQLDB InMemory", ID, "hsql", MASTER_URL, null, null,";");
    }

    @Override
    public DbProperties createDbProperties() {
        return new HsqlInMemDbProperties();
    }

    @Override
    public boolean matchDbIdentifierCase(@Nullable String dbIdentifier) {
        // True only for a non-empty, fully uppercase name: "USERS" passes, while "Users", an empty
        // name and null fail.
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

    @NotNull
    @Override
    public String getMasterUrl(@NotNull DbProperties dbProperties) {
        // Ignores the properties, so every call gives the same URL.
        return MASTER_URL;
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        return SCHEMA;
    }
}
