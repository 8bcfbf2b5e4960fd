/*
 * Supplies SQL Server settings for the Microsoft driver and parses its semicolon-separated URL
 * format. setUrl writes the database as a ";databaseName=" parameter, and the getters read it back
 * by string search and two regex patterns. The driver dependency depends on the platform version,
 * and the dependency config adds a Gradle exclusion.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.util.PlatformVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class MssqlDbProperties extends DbProperties {
    /**
     * Captures the databaseName value up to the next semicolon or the end of the string.
     */
    public static final Pattern MSSQL_DB_PATTERN = Pattern.compile(";databaseName=([^;]+)");
    /**
     * Group 1 holds every ";key=value" pair that follows the leading host part.
     */
    public static final Pattern MSSQL_CONN_PARAMS_PATTERN = Pattern.compile("[^;]*((;[^;=]*=[^;=]*)+)");
    public static final String JDBC_DRIVER_DEPENDENCY = "com.microsoft.sqlserver:mssql-jdbc:7.0.0.jre8";
    public static final String DRIVER_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    private static final String NEW_DRIVER_DEPENDENCY = "com.microsoft.sqlserver:mssql-jdbc:7.2.1.jre8";

    public MssqlDbProperties(DbType type) {
        this.dbType = type;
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
        return DRIVER_CLASS_NAME;
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:sqlserver://";
    }

    @Override
    public DbProperties setUrl(String host, String dbName, String params) {
        this.url = getUrlPrefix() + host + ";databaseName=" + dbName + params;
        return this;
    }

    @Override
    public String getHost() {
        if (url == null) {
            return null;
        }
        int lastSlash = url.lastIndexOf("/");
        if (lastSlash <= 0) {
            return "";
        }
        String hostAndParams = url.substring(lastSlash + 1);
        int semicolonIndex = hostAndParams.indexOf(';');
        if (semicolonIndex < 0) {
            return hostAndParams;
        } else {
            return hostAndParams.substring(0, semicolonIndex);
        }
    }

    @Override
    @Nullable
    public String getConnectionParams() {
        if (url == null) {
            return null;
        }
        String connectionString = substringWithLastSlash();
        if (StringUtils.isBlank(connectionString)) {
            return "";
        }
        // For "localhost;databaseName=db;encrypt=true", group 1 is
        // ";databaseName=db;encrypt=true". Dropping the first databaseName pair leaves
        // ";encrypt=true".
        Matcher connParamsMatcher = MSSQL_CONN_PARAMS_PATTERN.matcher(connectionString);
        if (connParamsMatcher.find()) {
            String paramsPart = connParamsMatcher.group(1);
            Matcher dbNameMatcher = MSSQL_DB_PATTERN.matcher(paramsPart);
            if (dbNameMatcher.find()) {
                paramsPart = dbNameMatcher.replaceFirst("");
            }
            return paramsPart;
        } else {
            return "";
        }
    }

    @Override
    public String getDatabaseName() {
        Matcher matcher = MSSQL_DB_PATTERN.matcher(url);
        // Returns an empty string when the URL has no databaseName parameter.
        return matcher.find() ? matcher.group(1) : "";
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        // A null group or a platform below 7.1 gets JDBC_DRIVER_DEPENDENCY.
        if (baseProjectsGroup != null && PlatformVersion.platform_7_1_plus(baseProjectsGroup)) {
            return NEW_DRIVER_DEPENDENCY;
        } else {
            return JDBC_DRIVER_DEPENDENCY;
        }
    }

    @Override
    public String getJdbcDriverDependencyConfig() {
        // A Gradle closure added after the dependency that excludes the azure-keyvault module.
        return " { exclude(group: 'com.microsoft.azure', module: 'azure-keyvault') }";
    }

}
