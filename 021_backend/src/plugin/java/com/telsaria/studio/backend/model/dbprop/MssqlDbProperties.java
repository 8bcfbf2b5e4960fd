/*
 * Holds SQL Server connection settings, with url as the only stored form of host, database and
 * parameters. setUrl composes it as prefix, address, ";databaseName=" and appended parameters, and
 * getHost, getDatabaseName and getConnectionParams parse those parts back out with regular
 * expressions. Integrated security is not a field: it is switched on or off by appending or
 * removing an integratedSecurity key in url. The driver dependency becomes the newer artifact only
 * for a non-null project group that passes platform_7_1_plus.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.util.PlatformVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MssqlDbProperties extends DbProperties {

    // Matches database name within the MSSQL JDBC URL. Returns database name
    public static final Pattern MSSQL_DB_PATTERN = Pattern.compile(";databaseName=([^;]+)");

    // Matches user defined connection parameters within the MSSQL JDBC URL
    public static final Pattern MSSQL_CONN_PARAMS_PATTERN = Pattern.compile("[^;]*((?:;[^;=]*=[^;=]*)*)");

    public static final String JDBC_DRIVER_DEPENDENCY = "com.microsoft.sqlserver:mssql-jdbc:7.0.0.jre8";

    public static final String DRIVER_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    private static final String NEW_DRIVER_DEPENDENCY = "com.microsoft.sqlserver:mssql-jdbc:7.2.2.jre8";

    /**
     * Matches the key with any word value, case-insensitively, so turning integrated security off
     * removes it whether it reads true or false. The match includes the leading semicolon, so the
     * separator is removed along with the key.
     */
    private static final Pattern INTEGRATED_SECURITY_PATTERN = Pattern.compile("(?i);integratedSecurity=(\\w+)");

    /**
     * Only the value true, in any case, counts as enabled, and the value must end at ';' or at the
     * end of the URL. So ";integratedSecurity=trueX" is not treated as enabled.
     */
    private static final Pattern INTEGRATED_SECURITY_ENABLED_PATTERN = Pattern.compile("(?i);integratedSecurity=true(;|$)");

    public MssqlDbProperties(DbType dbType) {
        this.dbType = dbType;
        this.user = "sa";
        this.password = "saPass1";
        setUrl("localhost", "db", "");
    }

    @Override
    public DbType getType() {
        return this.dbType;
    }

    @Override
    public String getDriver() {
        return DRIVER_CLASS_NAME;
    }

    public boolean isIntegratedSecurity() {
        return INTEGRATED_SECURITY_ENABLED_PATTERN.matcher(url).find();
    }

    public void setIntegratedSecurity(boolean integratedSecurity) {
        // Returning early when the state already matches keeps enabling twice from appending a
        // second key.
        if (isIntegratedSecurity() == integratedSecurity)
            return;

        if (integratedSecurity) {
            // Adds a separator so the key stays distinct, e.g. "...;databaseName=db" becomes
            // "...;databaseName=db;integratedSecurity=true".
            if (!url.endsWith(";")) {
                url = url + ";";
            }

            url = url + "integratedSecurity=true";
        } else {
            // Removes only the first occurrence, together with its semicolon, so
            // "...;databaseName=db;integratedSecurity=true" goes back to "...;databaseName=db".
            Matcher matcher = INTEGRATED_SECURITY_PATTERN.matcher(url);
            if (matcher.find()) {
                url = matcher.replaceFirst("");
            }
        }
    }

    @Override
    public DbProperties setUrl(@NotNull String address, @NotNull String dbName, @NotNull String connectionParams) {
        // connectionParams is appended verbatim, so it needs a leading ';' for getConnectionParams
        // to parse it back. For example, setUrl("h:1433", "db", ";encrypt=true") gives prefix +
        // "h:1433;databaseName=db;encrypt=true".
        url = getUrlPrefix() + address + ";databaseName=" + dbName + connectionParams;
        return this;
    }

    @Nullable
    @Override
    public String getHost() {
        if (url == null)
            return null;

        int lastSlashIndex = url.lastIndexOf('/');
        if (lastSlashIndex <= 0)
            return "";

        String hostWithDb = url.substring(lastSlashIndex + 1);
        int semicolonIndex = hostWithDb.indexOf(';');

        return semicolonIndex < 0 ? hostWithDb : hostWithDb.substring(0, semicolonIndex);
    }

    @Nullable
    @Override
    public String getConnectionParams() {
        if (url == null)
            return null;

        String connectionParamsAndDbName = substringWithLastSlash();

        if (StringUtils.isBlank(connectionParamsAndDbName))
            return "";

        Matcher matcher = MSSQL_CONN_PARAMS_PATTERN.matcher(connectionParamsAndDbName);
        // Group 1 holds the ;key=value pairs after the host. The databaseName pair and the
        // integratedSecurity pair are then stripped because they have their own accessors. For
        // example, "h;databaseName=db;integratedSecurity=true;encrypt=true" yields
        // ";encrypt=true", keeping the leading semicolon that setUrl expects.
        if (matcher.find()) {
            String connectionParams = matcher.group(1);
            Matcher dbNameMatcher = MSSQL_DB_PATTERN.matcher(connectionParams);
            if (dbNameMatcher.find()) {
                connectionParams = dbNameMatcher.replaceFirst("");
            }
            Matcher integratedSecurityMatcher = INTEGRATED_SECURITY_PATTERN.matcher(connectionParams);
            if (integratedSecurityMatcher.find()) {
                connectionParams = integratedSecurityMatcher.replaceFirst("");
            }
            return connectionParams;
        } else {
            return "";
        }

    }

    @NotNull
    @Override
    public String getDatabaseName() {
        // The name runs up to the next ';'. The result is "" when the URL has no databaseName.
        Matcher matcher = MSSQL_DB_PATTERN.matcher(url);
        return matcher.find() ? matcher.group(1) : "";
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        return baseProjectsGroup != null && PlatformVersion.platform_7_1_plus(baseProjectsGroup) ?
                NEW_DRIVER_DEPENDENCY : JDBC_DRIVER_DEPENDENCY;
    }

    @NotNull
    @Override
    public String getJdbcDriverDependencyConfig() {
        // excludes azure-keyvault from the driver's transitive dependencies
        return " { exclude(group: 'com.microsoft.azure', module: 'azure-keyvault') }";
    }
}
