/*
 * Base for per-database JDBC connection settings: subclasses supply the driver class, URL prefix
 * and driver dependency. The factories build an instance either from a project and DbType,
 * producing a localhost URL named after the project namespace, or from an existing URL, trying
 * custom database types before fixed prefix checks. Host, database name and connection parameters
 * are parsed from the URL on each call unless explicit host or databaseName values override them.
 * Credential setters turn null into an empty string, and equality covers the type, URL,
 * credentials and overrides.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.model.dbprop.HsqlDbProperties;
import com.telsaria.studio.common.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.common.model.dbprop.MssqlJtdsDbProperties;
import com.telsaria.studio.common.model.dbprop.MySqlDbProperties;
import com.telsaria.studio.common.model.dbprop.OracleDbProperties;
import com.telsaria.studio.common.model.dbprop.PostgresDbProperties;
import com.telsaria.studio.common.model.dbprop.UnknownDbProperties;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public abstract class DbProperties {
    public static final String DEFAULT_HOST = "localhost";
    /**
     * Skips leading characters that are not ?, ;, comma or backslash, then captures from the first
     * such separator to the end: "sales?ssl=true" yields "?ssl=true".
     */
    public static final Pattern CONN_PARAMS_PATTERN = Pattern.compile("[^\\?;,\\\\]*([\\?;,\\\\].*)");

    protected DbType dbType;
    protected String url;

    /**
     * Oracle instances keep whatever URL the DbType gives them; the rest get prefix + "localhost/"
     * + namespace, followed by the parameters parsed from the URL the new instance starts with.
     */
    public static DbProperties create(Project project, DbType dbType) {
        Preconditions.checkNotNullArgument(project);
        Preconditions.checkNotNullArgument(dbType);

        final DbProperties dbProperties = dbType.createDbProperties(project);
        if (dbType != DbType.ORACLE) {
            dbProperties.setUrl(DEFAULT_HOST, project.getNamespace());
        }
        return dbProperties;
    }

    public static DbProperties create(String url, @Nullable String dbmsVersion) {
        return create(null, url, dbmsVersion);
    }

    /**
     * The first custom type whose isSuitableUrl accepts the URL wins and is built without a
     * project. Otherwise the prefix picks the class: for sqlserver only dbmsVersion "2012" changes
     * the type, jtds also maps "2005", and any unmatched prefix gives UnknownDbProperties. The URL
     * is then stored as given.
     */
    public static DbProperties create(@Nullable CustomDbLoader customDbLoader, String url, @Nullable String dbmsVersion) {
        Preconditions.checkNotNullArgument(url);
        DbProperties dbProperties = null;
        if (customDbLoader != null) {
            final CustomDbType suitableCustomType = customDbLoader.getTypes().stream()
                    .filter(customDbType -> customDbType.isSuitableUrl(url))
                    .findFirst().orElse(null);

            if (suitableCustomType != null) {
                dbProperties = suitableCustomType.createDbProperties(null);
            }
        }
        if (dbProperties == null) {
            if (url.startsWith("jdbc:postgresql:")) {
                dbProperties = new PostgresDbProperties();
            } else if (url.startsWith("jdbc:sqlserver:")) {
                dbProperties = new MssqlDbProperties("2012".equals(dbmsVersion) ? DbType.MSSQL_2012 : DbType.MSSQL);
            } else if (url.startsWith("jdbc:jtds:sqlserver:")) {
                dbProperties = new MssqlJtdsDbProperties("2012".equals(dbmsVersion) ? DbType.MSSQL_2012
                        : "2005".equals(dbmsVersion) ? DbType.MSSQL_2005 : DbType.MSSQL);
            } else if (url.startsWith("jdbc:oracle:thin:@")) {
                dbProperties = new OracleDbProperties();
            } else if (url.startsWith("jdbc:hsqldb:")) {
                dbProperties = new HsqlDbProperties();
            } else if (url.startsWith("jdbc:mysql:")) {
                dbProperties = new MySqlDbProperties();
            } else {
                dbProperties = new UnknownDbProperties();
            }
        }
        dbProperties.url = url;
        return dbProperties;

    }

    public abstract String getDriver();

    public abstract String getUrlPrefix();

    /**
     * Credentials start empty and their setters store "" for null, so getters never return null.
     */
    protected String user = "";
    protected String password = "";

    protected String systemUser = "";
    protected String systemPassword = "";

    /**
     * Null means derive the value from the URL; once set, these values take precedence over
     * parsing.
     */
    protected String host;
    protected String databaseName;

    public DbType getType() {
        return dbType;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Reuses the current URL's parameters when only the address and database name change.
     */
    private DbProperties setUrl(String address, String dbName) {
        setUrl(address, dbName, getConnectionParams());
        return this;
    }

    public DbProperties setUrl(String address, String dbName, String connectionParams) {
        // Example: prefix P, "db.local", "sales", "?ssl=true" gives P + "db.local/sales?ssl=true";
        // the parameters must carry their own leading separator.
        this.url = getUrlPrefix() + address + "/" + dbName + connectionParams;
        return this;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Cuts at the last '?' only; ';'-style parameters stay in the result, and a URL with no '?' or
     * with one at index 0 comes back whole.
     */
    public String getUrlWithoutParams() {
        if (url == null)
            return null;
        int questionMark = url.lastIndexOf("?");
        if (questionMark <= 0)
            return url;
        return url.substring(0, questionMark);
    }

    public String getHost() {
        if (host != null)
            return host;
        if (url == null)
            return null;
        int slash = url.lastIndexOf("/");
        if (slash <= 0)
            return "";
        String beforeName = url.substring(0, slash);
        slash = beforeName.lastIndexOf("/");
        if (slash <= 0)
            return "";
        return beforeName.substring(slash + 1);
    }

    public DbProperties setHost(String host) {
        this.host = host;
        return this;
    }

    @Nullable
    public String substringWithLastSlash() {
        if (url == null)
            return null;
        int slash = url.lastIndexOf("/");
        if (slash <= 0)
            return null;
        return url.substring(slash + 1);
    }

    @Nullable
    public String getConnectionParams() {
        if (url == null) {
            return null;
        }
        final String subsLastSlash = substringWithLastSlash();
        if (StringUtils.isBlank(subsLastSlash)) {
            return "";
        }
        final Matcher m = CONN_PARAMS_PATTERN.matcher(subsLastSlash);
        if (m.find()) {
            return m.group(1);
        }
        return "";
    }

    @Nullable
    public String getConnectionParam(String paramName) {
        String connectionParams = getConnectionParams();
        if (StringUtils.isBlank(connectionParams)) {
            return null;
        }
        connectionParams = connectionParams.trim();
        if (connectionParams.startsWith("?")) {
            connectionParams = connectionParams.substring(1);
        }

        final String[] params = connectionParams.split("[&,;]");
        for (String param : params) {
            final String[] assignExpr = param.split("[=]");
            if (assignExpr.length == 2 && ObjectUtils.equals(paramName, assignExpr[0])) {
                String result = assignExpr[1];
                if (StringUtils.isNotBlank(result)) {
                    result = result.replace("\"", "");
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Takes the tail before the first separator: "sales?ssl=true" gives "sales". A tail of
     * separators only, such as ";", splits into an empty array and yields "".
     */
    public String getDatabaseName() {
        if (databaseName != null)
            return databaseName;
        final String subsLastSlash = substringWithLastSlash();
        if (StringUtils.isBlank(subsLastSlash)) {
            return "";
        }
        final String[] splitDbName = subsLastSlash.split("[\\?;,\\\\]");
        return splitDbName.length == 0 ? "" : splitDbName[0];
    }

    public DbProperties setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    /**
     * True as soon as a database name override exists, even an empty one.
     */
    public boolean isCustomUrl() {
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
        return systemPassword;
    }

    public DbProperties setSystemPassword(String systemPassword) {
        this.systemPassword = Strings.nullToEmpty(systemPassword);
        return this;
    }

    /**
     * The base class supplies no query; subclasses may override this.
     */
    @Nullable
    public String getValidationQuery() {
        return null;
    }

    public abstract String getJdbcDriverDependency();

    /**
     * Defaults to an empty string; subclasses may override this.
     */
    public String getJdbcDriverDependencyConfig() {
        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Requires the same concrete class, so two subclasses with identical fields are never
        // equal.
        if (o == null || getClass() != o.getClass())
            return false;
        DbProperties that = (DbProperties) o;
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
