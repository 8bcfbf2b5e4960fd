/*
 * Describes HSQLDB, whose unquoted identifiers are treated as upper case and whose schema is
 * always PUBLIC.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.dbprop.HsqlDbProperties;

import java.sql.SQLException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

class HsqlDbType extends DbType {

    public static final String ID = "hsql";

    HsqlDbType() {
        super("HSQLDB", ID);
    }

    @Override
    public DbProperties createDbProperties() {
       return new HsqlDbProperties();
    }

    @Override
    public boolean matchDbIdentifierCase(String dbIdentifier) {
        // True only for non-blank names that are already all upper case, e.g. ORDERS but not
        // Orders or a blank string.
        return StringUtils.isNotBlank(dbIdentifier) && dbIdentifier.toUpperCase().equals(dbIdentifier);
    }

    @Override
    public String convertDbIdentifierCase(String dbIdentifier) {
        // A null input becomes an empty string before the quotes are trimmed. A name that needs
        // quotes keeps its case; any other is upper-cased, so orders becomes ORDERS.
        String trimmedIdentifier = DbIdentifierHelper.trimEscapeQuotes(Strings.nullToEmpty(dbIdentifier), true);

        // the quoting check looks at the identifier as given, before its quotes are trimmed
        return DbIdentifierHelper.identifierNeedsQuotes(this, dbIdentifier)
                ? trimmedIdentifier
                : trimmedIdentifier.toUpperCase();
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
       // Always false, so no SQLException from this kind counts as a missing database.
       return false;
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        return "PUBLIC";
    }
}
