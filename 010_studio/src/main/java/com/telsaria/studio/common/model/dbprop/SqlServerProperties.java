/*
 * Holds settings for a driver whose URL carries the database as a ;databaseName= pair instead of a
 * path. It therefore overrides setUrl and parses host, parameters and database name back out of
 * url itself. getHost and getDatabaseName prefer an explicitly set field before parsing. As in
 * JtdsProperties, the type comes from the caller.
 */
package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class SqlServerProperties extends DbProperties {
    /**
     * Used both to read the database name and to strip that pair from the parameters.
     */
    public static final Pattern DATABASE_NAME_PATTERN = Pattern.compile(";databaseName=(\\w+)");
    /**
     * Skips the leading host text and captures the whole run of ;key=value pairs after it.
     */
    public static final Pattern CONNECTION_PARAMS_PATTERN = Pattern.compile("[^;]*((;[^;=]*=[^;=]*)+)");

    public static final String JDBC_DRIVER_DEPENDENCY = "com.microsoft.sqlserver:mssql-jdbc:6.2.1.jre8";
    public static final String DRIVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    public SqlServerProperties(DbType dbType) {
        this.dbType = dbType;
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
        return DRIVER_CLASS;
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:sqlserver://";
    }

    @Override
    public DbProperties setUrl(String host, String database, String params) {
        url = getUrlPrefix() + host + ";databaseName=" + database + params;
        return this;
    }

    @Override
    public String getHost() {
        if (host != null) {
            return host;
        }

        if (url == null) {
            return null;
        }

        // In that URL the last '/' is at index 16, so the tail is "localhost;databaseName=db" and
        // the host is "localhost".
        int lastIndexOf = url.lastIndexOf("/");
        if (lastIndexOf <= 0) {
            return "";
        }

        String hostPart = url.substring(lastIndexOf + 1);
        int indexOf = hostPart.indexOf(';');
        if (indexOf < 0) {
            return hostPart;
        }

        return hostPart.substring(0, indexOf);
    }

    @Nullable
    @Override
    public String getConnectionParams() {
        if (url == null) {
            return null;
        }

        String urlTail = substringWithLastSlash();
        if (StringUtils.isBlank(urlTail)) {
            return "";
        }
        Matcher matcher = CONNECTION_PARAMS_PATTERN.matcher(urlTail);

        // For a tail "localhost;databaseName=db;encrypt=true" the result is ";encrypt=true".
        if (matcher.find()) {
            // For "localhost;databaseName=db" group 1 is ";databaseName=db". The strip below turns
            // it into an empty string, so the database name is never reported as a parameter.
            String params = matcher.group(1);
            Matcher matcher1 = DATABASE_NAME_PATTERN.matcher(params);
            if (matcher1.find()) {
                params = matcher1.replaceFirst("");
            }
            return params;
        } else {
            return "";
        }
    }

    @Override
    public String getDatabaseName() {
        if (databaseName != null) {
            return databaseName;
        }

        Matcher matcher = DATABASE_NAME_PATTERN.matcher(url);
        // A URL with no ;databaseName= pair yields an empty string rather than null.
        return matcher.find() ? matcher.group(1) : "";
    }

    @Override
    public String getJdbcDriverDependency() {
        return JDBC_DRIVER_DEPENDENCY;
    }

    @Override
    public String getJdbcDriverDependencyConfig() {
        // Gradle closure text that excludes one transitive module group of the driver dependency.
        return " { exclude(group: 'com.microsoft.azure', module: 'azure-keyvault') }";
    }
}
