/*
 * Describes a JDBC connection: database type, URL, user and system credentials, and an optional
 * explicit host and database name. Subclasses supply the driver class, URL prefix and driver
 * dependency. The static create methods pick a subclass either from a DbType or by matching the
 * URL prefix, and a custom type from a loader is tried before the built-in prefixes. Host,
 * database name and connection parameters are parsed out of the URL on each call unless host or
 * databaseName was set explicitly, which then takes precedence. Credential setters turn null into
 * "" and return this for chaining.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbprop.HsqlDbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlJtdsDbProperties;
import com.telsaria.studio.backend.model.dbprop.MySqlDbProperties;
import com.telsaria.studio.backend.model.dbprop.OracleDbProperties;
import com.telsaria.studio.backend.model.dbprop.PostgresDbProperties;
import com.telsaria.studio.backend.model.dbprop.UnknownDbProperties;
import com.telsaria.studio.backend.util.Preconditions;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public abstract class DbProperties {

    public static final String DEFAULT_HOST = "localhost";

    protected DbType dbType;
    protected String url;

    /**
     * Group 1 runs from the first '?', ';', ',' or backslash to the end, so "db;user=x" yields
     * ";user=x".
     */
    public static final Pattern CONN_PARAMS_PATTERN = Pattern.compile("[^\\?;,\\\\]*([\\?;,\\\\].*)");

    protected String user = "";
    protected String password = "";

    protected String systemUser = "";
    protected String systemPassword = "";

    protected String host;
    protected String databaseName;

    public abstract String getDriver();

    public abstract String getUrlPrefix();

    public static DbProperties create(StudioProject project, DbType dbType) {
        Preconditions.checkNotNullArgument(project);
        Preconditions.checkNotNullArgument(dbType);

        DbProperties driverInfo = dbType.createDbProperties();

        // Oracle instances are returned without a URL; every other type gets one built from the
        // default host and the project namespace as database name.
        if (dbType != DbType.ORACLE) {
            driverInfo.setUrl(DEFAULT_HOST, project.getNamespace());
        }

        return driverInfo;
    }

    public static DbProperties create(DbType dbType, String projectNamespace) {
        Preconditions.checkNotNullArgument(dbType);

        DbProperties driverInfo = dbType.createDbProperties();

        if (dbType != DbType.ORACLE) {
            driverInfo.setUrl(DEFAULT_HOST, projectNamespace);
        }

        return driverInfo;
    }

    public static DbProperties create(@Nullable CustomDbLoader customDbLoader, String url, @Nullable String version) {
        Preconditions.checkNotNullArgument(url);

        DbProperties driverInfo = null;

        // try to load custom properties
        if (customDbLoader != null) {
            // The first custom type whose isSuitableUrl accepts the URL wins, so the order of
            // getTypes decides overlaps.
            CustomDbType customDbType = customDbLoader.getTypes().stream()
                    .filter(dbType -> dbType.isSuitableUrl(url))
                    .findFirst().orElse(null);
            if (customDbType != null) {
                driverInfo = customDbType.createDbProperties();
            }
        }

        if (driverInfo == null) {
            if (url.startsWith("jdbc:postgresql:")) {
                driverInfo = new PostgresDbProperties();
            } else if (url.startsWith("jdbc:sqlserver:")) {
                // Only the version "2012" selects MSSQL_2012; any other value, null included,
                // gives MSSQL.
                driverInfo = new MssqlDbProperties("2012".equals(version) ? DbType.MSSQL_2012 : DbType.MSSQL);
            } else if (url.startsWith("jdbc:jtds:sqlserver:")) {
                // The jTDS driver also recognizes "2005"; other versions fall back to MSSQL.
                driverInfo = new MssqlJtdsDbProperties(
                        "2012".equals(version) ? DbType.MSSQL_2012 : "2005".equals(version) ? DbType.MSSQL_2005 : DbType.MSSQL);
            } else if (url.startsWith("jdbc:oracle:thin:@")) {
                driverInfo = new OracleDbProperties();
            } else if (url.startsWith("jdbc:hsqldb:")) {
                driverInfo = new HsqlDbProperties();
            } else if (url.startsWith("jdbc:mysql:")) {
                driverInfo = new MySqlDbProperties();
            } else {
                // A URL matching no known prefix still yields an object, so the result is never
                // null.
                driverInfo = new UnknownDbProperties();
            }
        }

        // The URL is stored as given, so host, database name and parameters are later read back
        // from it.
        driverInfo.url = url;
        return driverInfo;
    }

    public DbType getType() {
        return dbType;
    }

    public String getUrl() {
        return url;
    }

    private DbProperties setUrl(String host, String databaseName) {
        // Carries over whatever parameters the current URL already has when the URL is rebuilt.
        String connectionParams = getConnectionParams();
        setUrl(host, databaseName, connectionParams);

        return this;
    }

    public DbProperties setUrl(String host, String databaseName, String connectionParams) {
        // With host "localhost", database "app" and params "?ssl=true", this builds the prefix
        // followed by "localhost/app?ssl=true".
        this.url = getUrlPrefix() + host + "/" + databaseName + connectionParams;

        return this;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public String getUrlWithoutParams() {
        if (url == null) {
            return null;
        }

        // Only the part after the last '?' is cut; a missing '?' or one at index 0 returns the URL
        // unchanged.
        int index = url.lastIndexOf("?");
        if (index <= 0) {
            return url;
        }

        return url.substring(0, index);
    }

    public String getHost() {
        if (host != null)
            return host;

        if (url == null) {
            return null;
        }

        int lastSlash = url.lastIndexOf("/");
        if (lastSlash <= 0) {
            return "";
        }

        String trim = url.substring(0, lastSlash);

        lastSlash = trim.lastIndexOf("/");
        if (lastSlash <= 0) {
            return "";
        }

        return trim.substring(lastSlash + 1);
    }

    public DbProperties setHost(String host) {
        this.host = host;

        return this;
    }

    @Nullable
    public String substringWithLastSlash() {
        if (url == null) {
            return null;
        }

        // extract params starts with last slash
        int lastSlash = url.lastIndexOf("/");
        if (lastSlash <= 0) {
            return null;
        }

        return url.substring(lastSlash + 1);
    }

    @Nullable
    public String getConnectionParams() {
        if (url == null) {
            return null;
        }

        String paramsWithoutLastSlash = substringWithLastSlash();
        if (StringUtils.isBlank(paramsWithoutLastSlash)) {
            return "";
        }

        // When none of the separator characters appear, the pattern cannot match and the result is
        // "".
        Matcher matcher = CONN_PARAMS_PATTERN.matcher(paramsWithoutLastSlash);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return "";
    }

    @Nullable
    public String getConnectionParam(String param) {
        String connectionParams = getConnectionParams();
        if (StringUtils.isBlank(connectionParams)) {
            return null;
        }

        String trimConnectionParams = connectionParams.trim();

        if (trimConnectionParams.startsWith("?")) {
            trimConnectionParams = trimConnectionParams.substring(1);
        }

        // Pairs are split on '&', ',' or ';' and must hold exactly one '='; for
        // "?ssl=true&user=x", asking for "user" returns "x". Pairs with no value or with a second
        // '=' are skipped.
        String[] connectionParamsPairs = trimConnectionParams.split("[&,;]");
        for (String connectionParamsPair : connectionParamsPairs) {
            String[] connectionParam = connectionParamsPair.split("[=]");

            if (connectionParam.length == 2 && ObjectUtils.equals(param, connectionParam[0])) {
                String value = connectionParam[1];

                if (StringUtils.isNotBlank(value)) {
                    // Double quotes are stripped, so a value of "\"abc\"" is returned as abc.
                    value = value.replace("\"", "");
                }

                return value;
            }

        }

        return null;
    }

    public String getDatabaseName() {
        if (databaseName != null) {
            return databaseName;
        }

        String paramsWithoutLastSlash = substringWithLastSlash();
        if (StringUtils.isBlank(paramsWithoutLastSlash)) {
            return "";
        }

        // The name is the text before the first separator, so "db;user=x" gives "db".
        String[] databaseAndParams = paramsWithoutLastSlash.split("[\\?;,\\\\]");
        if (databaseAndParams.length == 0) {
            return "";
        }

        return databaseAndParams[0];
    }

    public DbProperties setDatabaseName(String value) {
        this.databaseName = value;

        return this;
    }

    public boolean isCustomUrl() {
        // True only when a database name was set explicitly, which overrides parsing the URL.
        return databaseName != null;
    }

    public String getUser() {
        return user;
    }

    public DbProperties setUser(String user) {
        this.user = Strings.nullToEmpty(user);

        return this;
    }

    public String getPassword() {
        return password;
    }

    public DbProperties setPassword(String password) {
        this.password = Strings.nullToEmpty(password);

        return this;
    }

    public String getSystemUser() {
        return systemUser;
    }

    public DbProperties setSystemUser(String systemUser) {
        this.systemUser = Strings.nullToEmpty(systemUser);

        return this;
    }

    public String getSystemPassword() {
        return this.systemPassword;
    }

    public DbProperties setSystemPassword(String systemPassword) {
        this.systemPassword = Strings.nullToEmpty(systemPassword);

        return this;
    }

    @Nullable
    public String getValidationQuery() {
        // The base class has no validation query; subclasses can override this.
        return null;
    }

    public abstract String getJdbcDriverDependency(BaseProjectsGroup projectsGroup);

    public String getJdbcDriverDependencyConfig() {
        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DbProperties that = (DbProperties) o;
        // Equal objects must share the same concrete class and match on every stored field,
        // credentials included, and hashCode uses the same fields.
        return Objects.equals(password, that.password) &&
                Objects.equals(dbType, that.dbType) &&
                Objects.equals(url, that.url) &&
                Objects.equals(user, that.user) &&
                Objects.equals(systemUser, that.systemUser) &&
                Objects.equals(systemPassword, that.systemPassword) &&
                Objects.equals(host, that.host) &&
                Objects.equals(databaseName, that.databaseName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbType, url, user, password, systemUser, systemPassword, host, databaseName);
    }

}
