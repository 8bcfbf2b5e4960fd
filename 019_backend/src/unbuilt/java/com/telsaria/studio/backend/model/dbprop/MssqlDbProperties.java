/*
 * Keeps SQL Server connection settings in one URL string made of the prefix, the host,
 * ";databaseName=", the name and any extra parameters. The getters parse that string back with
 * index searches and regular expressions. The integrated-security flag is stored as a
 * ";integratedSecurity=true" parameter and toggled in place. PlatformVersion.platform_7_1_plus
 * decides which of two driver artifacts is returned.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.util.PlatformVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class MssqlDbProperties extends DbProperties {

    /**
     * Captures the value up to the next ';' or the end of the URL, so "databaseName=my-db" yields "my-db".
     */
    public static final Pattern MSSQL_DB_PATTERN = Pattern.compile(";databaseName=([^;]+)");

    /**
     * Skips the leading segment up to the first ';', then group 1 collects the ";key=value" pairs
     * after it; for "localhost;databaseName=db;a=1", group 1 is ";databaseName=db;a=1".
     */
    public static final Pattern MSSQL_CONN_PARAMS_PATTERN = Pattern.compile("[^;]*((?:;[^;=]*=[^;=]*)*)");

    public static final String JDBC_DRIVER_DEPENDENCY = "com.microsoft.sqlserver:mssql-jdbc:7.0.0.jre8";

    public static final String DRIVER_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    private static final String NEW_DRIVER_DEPENDENCY = "com.microsoft.sqlserver:mssql-jdbc:7.2.2.jre8";

    /**
     * Matches the parameter with any word value, case-insensitively, so it can remove both true
     * and false settings.
     */
    private static final Pattern INTEGRATED_SECURITY_PATTERN = Pattern.compile("(?i);integratedSecurity=(\\w+)");
    /**
     * Counts as enabled only when the value is exactly true and is followed by ';' or the end of
     * the URL.
     */
    private static final Pattern INTEGRATED_SECURITY_ENABLED_PATTERN = Pattern.compile("(?i);integratedSecurity=true(;|$)");

    public MssqlDbProperties(DbType type) {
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
        return DRIVER_CLASS_NAME;
    }

    public boolean isIntegratedSecurity() {
        Matcher matcher = INTEGRATED_SECURITY_ENABLED_PATTERN.matcher(url);
        return matcher.find();
    }

    public void setIntegratedSecurity(boolean value) {
        // Nothing changes when the URL already reflects the requested state, so enabling twice
        // does not append a second parameter.
        if (isIntegratedSecurity() == value) {
            return;
        }

        if (value) {
            // A separator is added only when needed, so "…;databaseName=db" becomes
            // "…;databaseName=db;integratedSecurity=true".
            if (!url.endsWith(";")) {
                url += ";";
            }
            url += "integratedSecurity=true";
        } else {
            // Removes only the first ";integratedSecurity=…" occurrence, together with its leading
            // ';'.
            Matcher matcher = INTEGRATED_SECURITY_PATTERN.matcher(url);
            if (matcher.find()) {
                url = matcher.replaceFirst("");
            }
        }
    }

    @Override
    public DbProperties setUrl(@NotNull String address, @NotNull String dbName, @NotNull String connParams) {
        // connParams is appended unchanged; the getters below only find those parameters as
        // ";key=value" pairs.
        url = getUrlPrefix() + address + ";databaseName=" + dbName + connParams;
        return this;
    }

    @Nullable
    @Override
    public String getHost() {
        if (url == null) {
            return null;
        }
        // The host is taken after the last '/', up to the first ';'. For
        // "…//localhost;databaseName=db" this gives "localhost", and a URL with no '/' after its
        // first character gives "".
        int slashIdx = url.lastIndexOf('/');
        if (slashIdx <= 0) {
            return "";
        } else {
            String afterSlash = url.substring(slashIdx + 1);
            int delimIdx = afterSlash.indexOf(';');
            if (delimIdx < 0) {
                return afterSlash;
            } else {
                return afterSlash.substring(0, delimIdx);
            }
        }
    }

    @Nullable
    @Override
    public String getConnectionParams() {
        if (url == null) {
            return null;
        }

        // Collects every slash position; the parameters are read from after the second slash.
        int[] slashIdxs = IntStream.range(0, url.length()).filter(i -> url.charAt(i) == '/').toArray();
        if (slashIdxs.length < 2) {
            return "";
        } else {
            String result = url.substring(slashIdxs[1] + 1);
            Matcher matcher = MSSQL_CONN_PARAMS_PATTERN.matcher(result);
            if (matcher.find()) {
                // For "…//localhost;databaseName=db;integratedSecurity=true", group 1 is
                // ";databaseName=db;integratedSecurity=true", and the two removals below leave "".
                String connParams = matcher.group(1);

                // remove databaseName parameter from the params
                Matcher dbNameMatcher = MSSQL_DB_PATTERN.matcher(connParams);
                if (dbNameMatcher.find()) {
                    connParams = dbNameMatcher.replaceFirst("");
                }

                // remove integratedSecurity parameter from the params
                Matcher iSecurityMatcher = INTEGRATED_SECURITY_PATTERN.matcher(connParams);
                if (iSecurityMatcher.find()) {
                    connParams = iSecurityMatcher.replaceFirst("");
                }

                return connParams;
            } else {
                return "";
            }
        }
    }

    @NotNull
    @Override
    public String getDatabaseName() {
        Matcher matcher = MSSQL_DB_PATTERN.matcher(url);
        // Returns "" when the URL has no databaseName parameter.
        return matcher.find() ? matcher.group(1) : "";
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        // A null projects group falls back to the older artifact.
        if (baseProjectsGroup != null && PlatformVersion.platform_7_1_plus(baseProjectsGroup)) {
            return NEW_DRIVER_DEPENDENCY;
        } else {
            return JDBC_DRIVER_DEPENDENCY;
        }
    }

    @NotNull
    @Override
    public String getJdbcDriverDependencyConfig() {
        // Text of a closure that excludes the azure-keyvault module from the driver dependency.
        return " { exclude(group: 'com.microsoft.azure', module: 'azure-keyvault') }";
    }
}
