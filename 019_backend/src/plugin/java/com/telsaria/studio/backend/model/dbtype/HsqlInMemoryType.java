/*
 * Describes the HSQLDB in-memory database type, whose connections all share one fixed URL and one
 * fixed schema. It reports the hsql DBMS id and creates its own in-memory property object.
 * Identifiers are treated as upper case. No SQL error is ever read as a missing database, since
 * the database exists only in memory.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.HsqlInMemDbProperties;
import com.intellij.openapi.util.text.StringUtil;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.apache.commons.lang3.StringUtils;

public class HsqlInMemoryType extends AbstractDbType {
    private static final String SCHEMA = "PUBLIC";
    private static final String MASTER_URL = "jdbc:hsqldb:mem:";
    /**
     * Shares the hsql DBMS id with HsqlType but has its own id, so the two stay distinct types.
     */
    public static final String ID = "hsqlinmem";

    HsqlInMemoryType() {
        // The master URL also serves as the URL prefix. There is no start separator, and ";"
        // separates parameters.
        super("HSQLDB InMemory", ID, "hsql", MASTER_URL, null, null, ";");
    }

    protected HsqlInMemoryType(@NotNull String caption, @NotNull String cubaDbmsId, @Nullable String urlPrefix,
                               @Nullable String dbmsVersion, @Nullable String startSeparator, @Nullable String paramSeparator) {
        // Subclasses may change everything except the id, which stays ID.
        super(caption, ID, cubaDbmsId, urlPrefix, dbmsVersion, startSeparator, paramSeparator);
    }

    @Override
    public DbProperties createDbProperties() {
        return new HsqlInMemDbProperties();
    }

    @Override
    public boolean matchDbIdentifierCase(@Nullable String identifier) {
        // Empty or null is false. "ABC" is true, but "A_B" is false because isAllUpperCase
        // requires every character, the underscore included, to be an upper-case letter.
        return StringUtil.isNotEmpty(identifier) && StringUtils.isAllUpperCase(identifier);
    }

    @Override
    public @NotNull String convertDbIdentifierCase(@NotNull String identifier) {
        // Uses the default locale of the JVM for the case change.
        return identifier.toUpperCase();
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        return false;
    }

    @Override
    public @NotNull String getMasterUrl(@NotNull DbProperties dbProperties) {
        // Ignores the properties, so every connection gets the same base URL.
        return MASTER_URL;
    }

    @Override
    public @Nullable String getSchema(DbProperties dbProperties) {
        return SCHEMA;
    }
}
