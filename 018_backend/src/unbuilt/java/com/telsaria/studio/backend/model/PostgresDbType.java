/*
 * Describes PostgreSQL, which folds unquoted identifiers to lower case, defaults the schema to
 * public and uses a login timeout of 5.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.dbprop.PostgresDbProperties;

import java.sql.SQLException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

class PostgresDbType extends DbType {

    public static final String ID = "postgres";

    PostgresDbType() {
        super("PostgreSQL", ID);
    }

    @Override
    public DbProperties createDbProperties() {
        return new PostgresDbProperties();
    }

    @Override
    public boolean matchDbIdentifierCase(String dbIdentifier) {
        // Mirror of the upper-case kinds: only non-blank names that are already lower case match,
        // e.g. orders but not Orders.
        return StringUtils.isNotBlank(dbIdentifier) && dbIdentifier.toLowerCase().equals(dbIdentifier);
    }

    @Override
    public String convertDbIdentifierCase(String dbIdentifier) {
        // A null input becomes empty first. Names that do not need quotes are lower-cased, so
        // ORDERS becomes orders.
        String trimmedIdentifier = DbIdentifierHelper.trimEscapeQuotes(Strings.nullToEmpty(dbIdentifier), true);
        // the quoting check looks at the identifier as given, before its quotes are trimmed
        return DbIdentifierHelper.identifierNeedsQuotes(this, dbIdentifier)
                ? trimmedIdentifier
                : trimmedIdentifier.toLowerCase();
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        // Only the SQL state is checked here, with no vendor error code.
        return "3D000".equals(e.getSQLState());
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        String currentSchema = dbProperties.getConnectionParam("currentSchema");
        // Falls back to public when the currentSchema connection parameter is blank or absent.
        return StringUtils.isNotBlank(currentSchema) ? currentSchema : "public";
    }

    @Override
    public int getLoginTimeout() {
        return 5;
    }
}
