/*
 * Describes MariaDB for the backend model: constructor values plus overrides for its properties
 * object, driver-variable pattern, missing-database test, server URL and allowed database-name
 * characters. It passes "mysql" as the second identifier to the base class and reports no schema.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.MariaDbProperties;

import java.sql.SQLException;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class MariaType extends AbstractDbType {

    public static final String ID = "maria";

    public static final Pattern DB_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9$_]+");

    public MariaType() {
        // Parameters start with "?" and are joined with "&", as in "?a=1&b=2".
        super("MariaDB", ID, "mysql", "jdbc:mariadb://", null, "?", "&");
    }

    @Override
    public DbProperties createDbProperties() {
        return new MariaDbProperties();
    }

    @Override
    public String getPrevDriverVarPattern() {
        return "def\\s+maria\\s*=.+";
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        // SQLState 42000 is shared with other errors, so only error 1049 counts.
        return e.getErrorCode() == 1049; // Unknown database
    }

    @NotNull
    @Override
    public String getMasterUrl(@NotNull DbProperties dbProperties) {
        return "jdbc:mariadb://" + dbProperties.getHost() + dbProperties.getConnectionParams();
    }

    @Override
    public String getSchema(DbProperties properties) {
        return null;
    }

    @NotNull
    @Override
    public Pattern getDbNamePattern() {
        return DB_NAME_PATTERN;
    }
}
