/*
 * Builds and parses SQL Server URLs, where the host follows the prefix and the database name and
 * other options are ";key=value" pairs. setUrl writes the database name as a databaseName option.
 * getHost, getConnectionParams and getDatabaseName read parts back from that string unless the
 * host or databaseName fields are already set. The driver, dependency and dependency config are
 * fixed values.
 */
package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * MSSQL DB properties
 */
public class MssqlDbProperties
        extends DbProperties {

    /**
     * Group 1 is the database name, up to the next ';' or the end of the URL, so
     * ";databaseName=my-db" yields "my-db".
     */
    public static final Pattern MSSQL_DB_PATTERN = Pattern.compile(";databaseName=([^;]+)");
    /**
     * Group 1 captures every ";key=value" pair after the leading text; for
     * "srv;databaseName=db;encrypt=true" it is ";databaseName=db;encrypt=true".
     */
    public static final Pattern MSSQL_CONN_PARAMS_PATTERN = Pattern.compile("[^;]*((;[^;=]*=[^;=]*)+)");
    public static final String JDBC_DRIVER_DEPENDENCY = "com.microsoft.sqlserver:mssql-jdbc:7.0.0.jre8";
    public static final String DRIVER_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    public MssqlDbProperties(DbType dbType) {
        this.dbType = dbType;
        user = "sa";
        password = "saPass1";
        setUrl("localhost", "db", "");
    }

    @Override
    public DbType getType() {
        return dbType;
    }

    @Override
    public String getDriver() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:sqlserver://";
    }

    @Override
    public DbProperties setUrl(String address, String dbName, String connectionParams) {
        url = getUrlPrefix() + address + ";databaseName=" + dbName + connectionParams;
        return this;
    }

    @Override
    public String getHost() {
        // A set host field takes precedence over parsing the URL.
        if (host != null)
            return host;

        if (url == null)
            return null;

        int lastSlash = url.lastIndexOf("/");
        if (lastSlash <= 0)  // <= because it can't be the first character
            return "";

        String afterLastSlash = url.substring(lastSlash + 1);

        int firstSemicolon = afterLastSlash.indexOf(';');
        if (firstSemicolon < 0)
            return afterLastSlash;

        return afterLastSlash.substring(0, firstSemicolon);
    }

    @Nullable
    @Override
    public String getConnectionParams() {
        if (url == null)
            return null;

        String subsLastSlash = substringWithLastSlash();
        if (StringUtils.isBlank(subsLastSlash))
            return "";

        // Takes the trailing option pairs, then removes the first databaseName pair so only the
        // other options remain; ";databaseName=db;encrypt=true" becomes ";encrypt=true".
        Matcher m = MSSQL_CONN_PARAMS_PATTERN.matcher(subsLastSlash);
        if (m.find()) {
            String params = m.group(1);
            Matcher dbNameMatcher = MSSQL_DB_PATTERN.matcher(params);
            if (dbNameMatcher.find())
                params = dbNameMatcher.replaceFirst("");

            return params;
        }

        // Text with no ";key=value" pair yields an empty params string.
        return "";
    }

    @Override
    public String getDatabaseName() {
        // A set databaseName field wins over the value in the URL.
        if (databaseName != null)
            return databaseName;

        Matcher matcher = MSSQL_DB_PATTERN.matcher(url);

        // Gives an empty string when the URL has no databaseName option.
        return matcher.find() ? matcher.group(1) : "";
    }

    @Override
    public String getJdbcDriverDependency() {
        return JDBC_DRIVER_DEPENDENCY;
    }

    @Override
    public String getJdbcDriverDependencyConfig() {
        // Closure appended to the driver dependency line, excluding one transitive module.
        return " { exclude(group: 'com.microsoft.azure', module: 'azure-keyvault') }";
    }

}
