package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.HsqlDbProperties;
import com.intellij.openapi.util.text.StringUtil;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.apache.commons.lang3.StringUtils;

public class HsqlType extends AbstractDbType {

    public static final String ID = "hsql";

    HsqlType() {
        // The id and DBMS id are both hsql, the same DBMS id used by the in-memory type.
        super("HSQLDB", ID, "hsql", "jdbc:hsqldb:hsql://", null, ";", ";");
    }

    protected HsqlType(@NotNull String caption, @NotNull String cubaDbmsId,
                       @Nullable String urlPrefix, @Nullable String dbmsVersion,
                       @Nullable String startSeparator, @Nullable String paramSeparator) {
        // Keeps ID fixed whatever caption or DBMS id a subclass passes.
        super(caption, ID, cubaDbmsId, urlPrefix, dbmsVersion, startSeparator, paramSeparator);
    }

    @Override
    public DbProperties createDbProperties() {
        return new HsqlDbProperties();
    }

    @Override
    public boolean matchDbIdentifierCase(@Nullable String identifier) {
        // True only for a non-empty string made up entirely of upper-case letters, so "ORDERS"
        // matches while "ORDER_1" and "" do not.
        return StringUtil.isNotEmpty(identifier) && StringUtils.isAllUpperCase(identifier);
    }

    @Override
    public @NotNull String convertDbIdentifierCase(@NotNull String identifier) {
        return identifier.toUpperCase();
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        // Always false, so callers never take this path to a database that does not exist yet.
        return false;
    }

    @Override
    public @Nullable String getSchema(DbProperties dbProperties) {
        return "PUBLIC";
    }
}
