/*
 * HSQLDB database type with id "hsql" that builds HsqldbProperties as driver config, never treats
 * an SQLException as transient, and reports PUBLIC as its default schema. Identifiers are
 * normalized and then upper-cased unless they count as case sensitive.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.dbprop.HsqldbProperties;

import java.sql.SQLException;

import javax.annotation.Nullable;

class HsqldbType extends DatabaseType {
    /**
     * Same value as the id passed to the superclass constructor.
     */
    public static final String driverId = "hsql";

    HsqldbType() {
        super("HSQLDB", "hsql");
    }

    @Override
    public DbProperties createDriverConfig(final Project project) {
        return new HsqldbProperties();
    }

    @Override
    public String normalizeIdentifier(String identifier) {
        // A null identifier is normalized as an empty string. Case is kept only for identifiers
        // ColumnNames reports as case sensitive; any other identifier comes back upper-cased.
        String normalized = ColumnNames.normalizeName(Strings.nullToEmpty(identifier), true);
        if (ColumnNames.isCaseSensitive(identifier)) {
            return normalized;
        } else {
            return normalized.toUpperCase();
        }
    }

    @Override
    public boolean isTransientError(SQLException e) {
        return false;
    }

    @Nullable
    @Override
    public String getDefaultSchema(final DbProperties dbProperties) {
        // Same schema for every set of properties; the argument is not read.
        return "PUBLIC";
    }
}
