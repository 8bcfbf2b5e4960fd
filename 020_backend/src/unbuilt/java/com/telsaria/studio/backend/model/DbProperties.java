/*
 * Holds the JDBC connection settings for one database and derives host, database name and
 * connection parameters by parsing the URL string. The static create methods pick a concrete
 * subclass through DbType, either directly or by matching the dbms type and version properties
 * read from the core module, and fall back to UnknownDbProperties. An explicit host or database
 * name, once set, takes precedence over what is parsed from the URL. Credential setters turn null
 * into an empty string, so the credential getters never return null.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbprop.UnknownDbProperties;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"FieldCanBeLocal"})
public abstract class DbProperties {

    public static final String DEFAULT_HOST = "localhost";

    // Captures everything from the first ?, semicolon, comma or backslash to the end, e.g.
    // mydb?ssl=true yields ?ssl=true.
    private static final Pattern CONN_PARAMS_PATTERN = Pattern.compile("[^?;,\\\\]*([?;,\\\\].*)");

    // Separators between individual key=value parameters, applied after a leading ? has been
    // removed.
    private static final Pattern CONN_PARAMS_DELIMITER = Pattern.compile("[&,;]");

    private static final Pattern QUOTE_PATTERN = Pattern.compile("\"");

    // Characters that end the database name in the last URL segment; the text before the first of
    // them is the name.
    private static final Pattern DB_NAMES_DELIMITER = Pattern.compile("[?;,\\\\]");

    protected DbType dbType;

    protected String url;

    protected String user = "";

    protected String password = "";

    protected String systemUser = "";

    protected String systemPassword = "";

    protected String host;

    protected String databaseName;

    @Contract("_, _ -> new")
    @NotNull
    public static DbProperties create(@NotNull StudioProject project, @NotNull DbType type) {
        // This method sets no URL for Oracle; every other type gets one for localhost and the
        // project namespace.
        DbProperties dbProperties = type.createDbProperties();
        if (type != DbType.ORACLE) {
            dbProperties.setUrl(DEFAULT_HOST, project.getNamespace());
        }

        return dbProperties;
    }

    @Contract("_, _ -> new")
    @NotNull
    public static DbProperties create(@NotNull DbType type, @NotNull String namespace) {
        DbProperties dbProperties = type.createDbProperties();
        if (type != DbType.ORACLE) {
            dbProperties.setUrl(DEFAULT_HOST, namespace);
        }

        return dbProperties;
    }

    // Resolves the type from cuba.dbmsType and cuba.dbmsVersion in the core module, each suffixed
    // with _postfix when a postfix is given, e.g. postfix reports reads cuba.dbmsType_reports. The
    // url is stored as given, without parsing.
    @Contract("_, _, _ -> new")
    @NotNull
    public static DbProperties create(@NotNull Project project, @NotNull String url, @Nullable String postfix) {
        DbProperties dbProperties = null;
        AppPropertiesFacade appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        String dbmsPropName = "cuba.dbmsType";
        if (StringUtil.isNotEmpty(postfix)) {
            dbmsPropName += "_" + postfix;
        }
        String dbmsType = appPropertiesFacade.getProperty(CubaModule.CORE, dbmsPropName);
        // With no dbms type configured the type cannot be determined.
        if (StringUtil.isEmpty(dbmsType)) {
            return new UnknownDbProperties();
        }
        String dbmsVersionPropName = "cuba.dbmsVersion";
        if (StringUtil.isNotEmpty(postfix)) {
            dbmsVersionPropName += "_" + postfix;
        }
        String dbmsVersion = appPropertiesFacade.getProperty(CubaModule.CORE, dbmsVersionPropName);
        boolean empty = true;
        // The first type whose id equals the dbms type wins; an empty version matches any version,
        // so the order returned by allTypes decides among several types with the same id.
        for (DbType type : CustomDbLoader.getInstance(project).allTypes(true, true)) {
            boolean dbmsTypeEquals = dbmsType.equals(type.getId());
            boolean dbmsVersionEquals = StringUtil.isEmpty(dbmsVersion) || dbmsVersion.equals(type.getDbmsVersion());
            if (dbmsTypeEquals && dbmsVersionEquals) {
                dbProperties = type.createDbProperties();
                dbProperties.url = url;
                empty = false;
                break;
            }
        }
        // A configured type with no matching id and version also yields UnknownDbProperties rather
        // than null.
        if (empty) {
            return new UnknownDbProperties();
        }

        return dbProperties;
    }

    public abstract String getDriver();

    public String getUrlPrefix() {
        return dbType.getUrlPrefix();
    }

    public DbType getType() {
        return dbType;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    // Keeps the parameters of the current URL and rebuilds the rest, e.g. url prefix +
    // localhost/ns + ?x=1. The current url must be non-null, because getConnectionParams returns
    // null for a null url and requireNonNull then throws.
    @Contract("_, _ -> this")
    private DbProperties setUrl(@NotNull String host, @NotNull String dbName) {
        setUrl(host, dbName, Objects.requireNonNull(getConnectionParams()));
        return this;
    }

    @Contract("_, _, _ -> this")
    public DbProperties setUrl(@NotNull String host, @NotNull String dbName, @NotNull String connectionParams) {
        // Plain concatenation: connectionParams must bring its own leading delimiter such as ?,
        // and host and dbName are not escaped.
        url = getUrlPrefix() + host + "/" + dbName + connectionParams;
        return this;
    }

    @Contract("_ -> this")
    public DbProperties setUrl(@Nullable String url) {
        this.url = url;
        return this;
    }

    @Nullable
    public String getUrlWithoutParams() {
        if (url == null) {
            return null;
        }
        // Cuts at the last ?; when there is none, or it is the first character, the url is
        // returned unchanged.
        final int i = url.lastIndexOf('?');
        if (i <= 0) {
            return url;
        }
        return url.substring(0, i);
    }

    @Nullable
    public String getHost() {
        if (host != null) {
            return host;
        }
        if (url == null) {
            return null;
        }
        final int i = url.lastIndexOf('/');
        // Empty string, not null, when the url lacks the slashes around the host.
        if (i <= 0) {
            return "";
        }
        final String tmp = url.substring(0, i);
        final int j = tmp.lastIndexOf('/');
        if (j <= 0) {
            return "";
        }
        return tmp.substring(j + 1);
    }

    @Contract("_ -> this")
    public DbProperties setHost(@Nullable String host) {
        this.host = host;
        return this;
    }

    @Nullable
    public String substringWithLastSlash() {
        if (url == null) {
            return null;
        }
        // Text after the last slash, or null when there is no slash or the only one is at index 0.
        final int i = url.lastIndexOf('/');
        if (i <= 0) {
            return null;
        }
        return url.substring(i + 1);
    }

    @Nullable
    public String getConnectionParams() {
        if (url == null) {
            return null;
        }
        String substring = substringWithLastSlash();
        // A url without a slash, or ending in one, yields no parameters.
        if (StringUtils.isBlank(substring)) {
            return "";
        }
        final Matcher matcher = CONN_PARAMS_PATTERN.matcher(substring);
        // With no delimiter in the last segment the pattern finds nothing and the result is empty.
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    // Looks a key up among the parameters, e.g. ?a=1&b="x" gives 1 for a and x for b with quotes
    // removed. Parts that do not split into exactly two pieces on = are skipped, so values
    // containing = and entries like a= never match; the first match wins.
    @Nullable
    @Contract("null -> null")
    public String getConnectionParam(@Nullable String param) {
        String connParams = getConnectionParams();
        if (StringUtils.isBlank(connParams)) {
            return null;
        }
        connParams = connParams.trim();
        if (connParams.startsWith("?")) {
            connParams = connParams.substring(1);
        }
        final String[] params = CONN_PARAMS_DELIMITER.split(connParams);
        for (String tmp : params) {
            final String[] arr = tmp.split("=");
            if (arr.length == 2 && ObjectUtils.equals(param, arr[0])) {
                final String value = arr[1];
                // Only a value made of whitespace reaches the fallback and is returned unchanged.
                if (StringUtils.isNotBlank(value)) {
                    return QUOTE_PATTERN.matcher(value).replaceAll("");
                }
                return value;
            }
        }
        return null;
    }

    @NotNull
    public String getDatabaseName() {
        // An explicitly set name wins; otherwise it is the part of the last segment before the
        // first delimiter, e.g. mydb;encrypt=true gives mydb.
        if (databaseName != null) {
            return databaseName;
        }

        String substring = substringWithLastSlash();
        if (StringUtils.isBlank(substring)) {
            return "";
        }
        final String[] arr = DB_NAMES_DELIMITER.split(substring);
        // Split drops trailing empty strings, so a segment made only of delimiters gives an empty
        // array.
        return (arr.length == 0) ? "" : arr[0];
    }

    @Contract("_ -> this")
    public DbProperties setDatabaseName(@Nullable String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    // True only after setDatabaseName was given a non-null value.
    public boolean isCustomUrl() {
        return databaseName != null;
    }

    @NotNull
    public String getUser() {
        return user;
    }

    @Contract("_ -> this")
    public DbProperties setUser(@Nullable String user) {
        // Null becomes empty so getUser never returns null; the other credential setters do the
        // same.
        this.user = Strings.nullToEmpty(user);
        return this;
    }

    @NotNull
    public String getPassword() {
        return password;
    }

    @Contract("_ -> this")
    public DbProperties setPassword(@Nullable String password) {
        this.password = Strings.nullToEmpty(password);
        return this;
    }

    @NotNull
    public String getSystemUser() {
        return systemUser;
    }

    @Contract("_ -> this")
    public DbProperties setSystemUser(@Nullable String systemUser) {
        this.systemUser = Strings.nullToEmpty(systemUser);
        return this;
    }

    @NotNull
    public String getSystemPassword() {
        return systemPassword;
    }

    @Contract("_ -> this")
    public DbProperties setSystemPassword(@Nullable String systemPassword) {
        this.systemPassword = Strings.nullToEmpty(systemPassword);
        return this;
    }

    @Nullable
    public String getValidationQuery() {
        return null; //system default
    }

    public abstract String getJdbcDriverDependency(BaseProjectsGroup projectsGroup);

    @NotNull
    public String getJdbcDriverDependencyConfig() {
        return "";
    }

    @NotNull
    public String getTimeStampType() {
        return "";
    }

    @Override
    @Contract(value = "null -> false", pure = true)
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        // Exact class comparison means instances of two different subclasses are never equal, even
        // with equal fields.
        if (obj == null || getClass() != obj.getClass()) return false;
        DbProperties that = (DbProperties) obj;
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
