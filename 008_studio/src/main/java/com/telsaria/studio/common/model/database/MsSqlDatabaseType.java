/*
 * Describes a SQL Server connection that uses the Microsoft driver. It reads the host, database
 * name and extra parameters back out of the stored URL, which names the database through
 * ";databaseName=" instead of a path.
 */
package com.telsaria.studio.common.model.database;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class MsSqlDatabaseType extends DbProperties {

    public static final Pattern DATABASE_NAME_PATTERN = Pattern.compile(";databaseName=(\\w+)");
    /**
     * Group 1 captures the run of ";key=value" pairs that follows any leading text without
     * semicolons.
     */
    public static final Pattern CONNECTION_PARAMS_PATTERN2 = Pattern.compile("[^;]*((;[^;=]*=[^;=]*)+)");

    public static final String MSSQL_JDBC_DEPENDENCY = "com.microsoft.sqlserver:mssql-jdbc:6.1.0.jre8";
    public static final String MSSQL_DRIVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    public MsSqlDatabaseType(DbType type) {
        this.dbType = type;
        this.user = "sa";
        this.password = "saPass1";
        setUrl("localhost", "db", "");
    }

    @Override
    public DbType getType() {
        return dbType;
    }

    @Override
    public String getDriver() {
        return MSSQL_DRIVER_CLASS;
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:sqlserver://";
    }

    @Override
    public DbProperties setUrl(String host, String database, String params) {
        // Params are appended verbatim, so they must start with ";", as in ";encrypt=true".
        url = getUrlPrefix() + host + ";databaseName=" + database + params;
        return this;
    }

    @Override
    public String getHost() {
        if (url == null) {
            return null;
        }

        int lastSlashIndex = url.lastIndexOf("/");
        if (lastSlashIndex <= 0) {
            return "";
        }

        String rest = url.substring(lastSlashIndex + 1);
        int paramsIndex = rest.indexOf(';');
        if (paramsIndex < 0) {
            return rest;
        }

        // Example: rest "localhost;databaseName=db" is cut at the first ";" to "localhost".
        return rest.substring(0, paramsIndex);
    }

    @Nullable
    @Override
    public String getConnectionParams() {
        if (url == null) {
            return null;
        }
        String lastPathComponent = substringWithLastSlash();
        if (StringUtils.isBlank(lastPathComponent)) {
            return "";
        }

        // Parameters follow the host as ";key=value" pairs; the database name is not one of them
        Matcher matcher = CONNECTION_PARAMS_PATTERN2.matcher(lastPathComponent);
        if (matcher.find()) {
            // For "localhost;databaseName=db;encrypt=true", group 1 is
            // ";databaseName=db;encrypt=true", and removing the name pair leaves ";encrypt=true";
            // with no pair at all the method returns "".
            String connectionParams = matcher.group(1);
            Matcher dbNameMatcher = DATABASE_NAME_PATTERN.matcher(connectionParams);
            if (dbNameMatcher.find()) {
                connectionParams = dbNameMatcher.replaceFirst("");
            }
            return connectionParams;
        }
        return "";
    }

    @Override
    public String getDatabaseName() {
        Matcher dbNameMatcher = DATABASE_NAME_PATTERN.matcher(url);
        // Returns the first name found, made of word characters only (for example "db"), or ""
        // when the URL has no databaseName pair.
        return dbNameMatcher.find() ? dbNameMatcher.group(1) : "";
    }

    @Override
    public String getJdbcDriverDependency() {
        return MSSQL_JDBC_DEPENDENCY;
    }

    @Override
    public String getJdbcDriverDependencyConfig() {
        // Text of a Gradle closure that is appended to the dependency and excludes one transitive
        // module.
        return " { exclude(group: 'com.microsoft.azure', module: 'azure-keyvault') }";
    }
}
