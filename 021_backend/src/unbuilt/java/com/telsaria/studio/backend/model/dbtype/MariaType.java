/*
 * MariaDB type filed under dbms id "mysql", with its own driver pattern, master URL and
 * missing-database check.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.MariaDbProperties;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class MariaType extends DbType {
    public static final String ID = "maria";

    public MariaType() {
        // Public constructor, unlike the other types here; '?' and '&' are the start and parameter
        // separators.
        super("MariaDB", ID, "mysql", "jdbc:mariadb://", null, "?","&");
    }

    @Override
    public DbProperties createDbProperties() {
        return new MariaDbProperties();
    }

    @Override
    public String getPrevDriverVarPattern() {
        // Matches def maria = followed by the rest of that line, whatever the quoting of the
        // value.
        return "def\\s+maria\\s*=.+";
    }

    /**
     * Both SQL state 42000 and vendor code 1049 must match; either one alone gives false.
     */
    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        //Unknown database 'non-existing' mysql -> Unknown database 'non-existing' mariadb
        return "42000".equals(e.getSQLState()) && (e.getErrorCode() == 1049);
    }

    @NotNull
    @Override
    public String getMasterUrl(@NotNull DbProperties dbProperties) {
        // No database name is included, only the host and the connection parameters.
        return "jdbc:mariadb://" + dbProperties.getHost() + dbProperties.getConnectionParams();
    }

    @Override
    public String getSchema(DbProperties dbProperties) {
        return null;
    }
}
