/*
 * Models a JDBC connection as a database type, a URL and user and system credentials, with one
 * subclass per database supplying the driver, URL prefix and driver dependency. Instances come
 * from create, which picks the subclass from a DatabaseType and builds a default URL from the
 * project namespace, or from fromUrl, which picks it from the URL's JDBC scheme and stores the URL
 * as given. The parsing getters for host, last segment, database name and params read the stored
 * url on every call, so setUrl or buildUrl changes what they return.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.model.database.HsqlDatabaseType;
import com.telsaria.studio.common.model.database.JtdsDatabaseType;
import com.telsaria.studio.common.model.database.MsSqlDatabaseType;
import com.telsaria.studio.common.model.database.MySqlDatabaseType;
import com.telsaria.studio.common.model.database.OracleDatabaseType;
import com.telsaria.studio.common.model.database.PostgresDatabaseType;
import com.telsaria.studio.common.model.database.UnknownDatabaseType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public abstract class DatabaseConnection2 {
    public static final String DEFAULT_HOST = "localhost";
    /**
     * Skips a leading run with no ?, ;, comma or backslash, then captures from the first such
     * separator to the end; for "demo?ssl=true" group 1 is "?ssl=true".
     */
    public static final Pattern CONNECTION_PARAMS_PATTERN = Pattern.compile("[^\\?;,\\\\]*([\\?;,\\\\].*)");

    protected DatabaseType type;
    protected String url;

    /**
     * Both MSSQL types pick the newer driver class or the jTDS one, depending on whether the
     * project's base projects group allows the new driver; the other known types map one to one,
     * and anything else maps to UnknownDatabaseType.
     */
    public static DatabaseConnection2 create(Project project, DatabaseType type) {
        Checks.checkNotNull(project);
        Checks.checkNotNull(type);

        DatabaseConnection2 connection;
        switch (type) {
            case HSQL:
                connection = new HsqlDatabaseType();
                break;
            case ORACLE:
                connection = new OracleDatabaseType();
                break;
            case MYSQL:
                connection = new MySqlDatabaseType();
                break;
            case POSTGRES:
                connection = new PostgresDatabaseType();
                break;
            case MSSQL:
            case MSSQL_2012:
                if (BaseProjectUtils.useNewMsSqlDriver(project.getBaseProjectsGroup())) {
                    connection = new MsSqlDatabaseType(type);
                } else {
                    connection = new JtdsDatabaseType(type);
                }
                break;
            default:
                connection = new UnknownDatabaseType();
        }

        // Oracle gets no default URL here. Every other type gets host localhost and the project
        // namespace as the database, so url becomes prefix + "localhost/demo" + params for
        // namespace "demo".
        if (type != DatabaseType.ORACLE) {
            connection.withDatabase(DEFAULT_HOST, project.getNamespace());
        }
        return connection;
    }

    /**
     * Prefixes are tested in order. For both SQL Server schemes the type is MSSQL_2012 only when
     * mssqlVersion is exactly "2012"; null or any other value gives MSSQL.
     */
    public static DatabaseConnection2 fromUrl(String url, @Nullable String mssqlVersion) {
        Checks.checkNotNull(url);

        DatabaseConnection2 connection;
        if (url.startsWith("jdbc:postgresql:")) {
            connection = new PostgresDatabaseType();
        } else if (url.startsWith("jdbc:sqlserver:")) {
            connection = new MsSqlDatabaseType("2012".equals(mssqlVersion) ? DatabaseType.MSSQL_2012 : DatabaseType.MSSQL);
        } else if (url.startsWith("jdbc:jtds:sqlserver:")) {
            connection = new JtdsDatabaseType("2012".equals(mssqlVersion) ? DatabaseType.MSSQL_2012 : DatabaseType.MSSQL);
        } else if (url.startsWith("jdbc:oracle:thin:@")) {
            connection = new OracleDatabaseType();
        } else if (url.startsWith("jdbc:hsqldb:")) {
            connection = new HsqlDatabaseType();
        } else if (url.startsWith("jdbc:mysql:")) {
            connection = new MySqlDatabaseType();
        } else {
            connection = new UnknownDatabaseType();
        }
        // The URL is stored unchanged, so no default host or database is applied as in create.
        connection.url = url;

        return connection;
    }

    public DatabaseType getType() {
        return type;
    }

    public abstract String getDriver();

    public abstract String getUrlPrefix();

    public String getUrl() {
        return url;
    }

    /**
     * Credentials start empty and their setters turn null into empty, so equals and hashCode can
     * call methods on them.
     */
    protected String user = "";
    protected String password = "";
    protected String systemUser = "";
    protected String systemPassword = "";

    /**
     * Keeps the current connection params when rebuilding; a null url or one without params
     * contributes an empty string.
     */
    private DatabaseConnection2 withDatabase(String host, String database) {
        buildUrl(host, database, Strings.nullToEmpty(getConnectionParams()));
        return this;
    }

    /**
     * Concatenates with no checks, so params must carry their own leading separator, e.g. prefix +
     * "localhost" + "/" + "demo" + "?ssl=true".
     */
    public DatabaseConnection2 buildUrl(String host, String database, String params) {
        url = getUrlPrefix() + host + "/" + database + params;
        return this;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Cuts at the last '?'. A url with no '?', or with '?' at index 0, comes back whole, and the
     * ;, comma and backslash separators are not considered here.
     */
    public String getUrlWithoutParams() {
        if (url == null) {
            return null;
        }

        int lastIndexOf = url.lastIndexOf("?");
        if (lastIndexOf <= 0) {
            return url;
        }

        return url.substring(0, lastIndexOf);
    }

    public String getHost() {
        if (url == null) {
            return null;
        }

        int lastIndexOf = url.lastIndexOf("/");
        if (lastIndexOf <= 0) {
            return "";
        }

        String urlWithoutDb = url.substring(0, lastIndexOf);

        lastIndexOf = urlWithoutDb.lastIndexOf("/");
        if (lastIndexOf <= 0) {
            return "";
        }

        return urlWithoutDb.substring(lastIndexOf + 1);
    }

    /**
     * Everything after the last slash, params included, e.g. "demo?ssl=true"; null when url is
     * null or has no slash past index 0.
     */
    @Nullable
    public String getLastUrlSegment() {
        if (url == null) {
            return null;
        }

        int lastIndexOf = url.lastIndexOf("/");
        if (lastIndexOf <= 0) {
            return null;
        }

        return url.substring(lastIndexOf + 1);
    }

    /**
     * Null only for a null url. A blank last segment, or one with no separator, gives an empty
     * string; otherwise the result runs from the first separator on, so "demo;user=sa" yields
     * ";user=sa".
     */
    @Nullable
    public String getConnectionParams() {
        if (url == null) {
            return null;
        }

        String lastUrlSegment = getLastUrlSegment();
        if (StringUtils.isBlank(lastUrlSegment)) {
            return "";
        }

        Matcher matcher = CONNECTION_PARAMS_PATTERN.matcher(lastUrlSegment);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return "";
    }

    /**
     * Drops one leading '?', splits on &, comma or semicolon, then splits each pair on '='. The
     * first pair with exactly two parts and a matching name wins, and double quotes are removed
     * from a non-blank value. Because split drops trailing empty strings, "a=" yields one part and
     * is skipped, so the blank branch only sees whitespace values.
     */
    @Nullable
    public String getConnectionParam(String name) {
        String params = getConnectionParams();
        if (StringUtils.isBlank(params)) {
            return null;
        }
        params = params.trim();

        if (params.startsWith("?")) {
            params = params.substring(1);
        }
        String[] paramsArray = params.split("[&,;]");
        for (String connectionParam : paramsArray) {
            String[] nameValue = connectionParam.split("[=]");
            if (nameValue.length == 2 && ObjectUtils.equals(name, nameValue[0])) {
                String value = nameValue[1];
                if (StringUtils.isNotBlank(value)) {
                    return value.replace("\"", "");
                } else {
                    return value;
                }
            }
        }

        return null;
    }

    /**
     * Returns the last segment up to its first ?, ;, comma or backslash, e.g. "demo?ssl=true"
     * gives "demo". A segment made only of separators, such as ";", splits into no parts and also
     * gives an empty string.
     */
    public String getDatabaseName() {
        String lastUrlSegment = getLastUrlSegment();
        if (StringUtils.isBlank(lastUrlSegment)) {
            return "";
        }

        String[] parts = lastUrlSegment.split("[\\?;,\\\\]");
        if (parts.length == 0) {
            return "";
        } else {
            return parts[0];
        }
    }

    public String getUser() {
        return user;
    }

    /**
     * Returns this so setters can be chained.
     */
    public DatabaseConnection2 setUser(String user) {
        this.user = Strings.nullToEmpty(user);
        return this;
    }

    public String getPassword() {
        return password;
    }

    public DatabaseConnection2 setPassword(String password) {
        this.password = Strings.nullToEmpty(password);
        return this;
    }

    public String getSystemUser() {
        return systemUser;
    }

    public DatabaseConnection2 setSystemUser(String systemUser) {
        this.systemUser = Strings.nullToEmpty(systemUser);
        return this;
    }

    public String getSystemPassword() {
        return systemPassword;
    }

    public DatabaseConnection2 setSystemPassword(String systemPassword) {
        this.systemPassword = Strings.nullToEmpty(systemPassword);
        return this;
    }

    @Nullable
    public String getValidationQuery() {
        return null;
    }

    public abstract String getJdbcDriverDependency();

    public String getJdbcDriverDependencyConfig() {
        return "";
    }

    /**
     * Requires the exact same runtime class, so an MsSql and a jTDS connection with equal fields
     * are unequal; the enum type is compared by identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        DatabaseConnection2 that = (DatabaseConnection2) o;

        if (!password.equals(that.password))
            return false;
        if (type != that.type)
            return false;
        if (!url.equals(that.url))
            return false;
        if (!user.equals(that.user))
            return false;
        if (!systemUser.equals(that.systemUser))
            return false;
        if (!systemPassword.equals(that.systemPassword))
            return false;

        return true;
    }

    /**
     * Hashes the same six fields that equals compares, with the usual 31 multiplier, so equal
     * connections hash alike; type and url must be non-null here.
     */
    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + url.hashCode();
        result = 31 * result + user.hashCode();
        result = 31 * result + password.hashCode();
        result = 31 * result + systemUser.hashCode();
        result = 31 * result + systemPassword.hashCode();
        return result;
    }
}
