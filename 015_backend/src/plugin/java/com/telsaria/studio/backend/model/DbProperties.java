/*
 * Holds the connection settings for one database as an abstract base whose subclasses supply the
 * driver and dependency details. Static factories choose a DbType and let that type build the
 * concrete instance, then store a url. The type is chosen either by url prefix or by the dbms id
 * and version read from the project's core app properties, and any failed match yields
 * UnknownDbProperties. Host, database name and connection parameters are parsed out of the stored
 * url on each call unless host or databaseName were set explicitly, in which case those fields
 * win. Setters return this so calls can be chained.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbprop.UnknownDbProperties;
import com.telsaria.studio.backend.model.dbtype.CustomDbType;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.OracleType;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DbProperties {

    private static final Logger log = Logger.getInstance(DbProperties.class);

    public static final String DEFAULT_HOST = "localhost";

    /**
     * Captures everything from the first ?, ;, comma or backslash to the end, so "app?ssl=true"
     * gives group 1 "?ssl=true" and "app" alone gives no match.
     */
    private static final Pattern CONN_PARAMS_PATTERN = Pattern.compile("[^?;,\\\\]*([?;,\\\\].*)");
    /**
     * Separates single parameters once a leading ? has been removed, so "a=1&b=2;c=3" splits into
     * three key=value parts.
     */
    private static final Pattern CONN_PARAMS_DELIMITER = Pattern.compile("[&,;]");
    private static final Pattern QUOTE_PATTERN = Pattern.compile("\"");
    /**
     * Splits the segment after the last slash at the first parameter delimiter, so
     * "app;create=true" gives "app" as the database name.
     */
    private static final Pattern DB_NAMES_DELIMITER = Pattern.compile("[?;,\\\\]");

    protected DbType dbType;
    protected String url;
    protected String user = "";
    protected String password = "";
    protected String systemUser = "";
    protected String systemPassword = "";
    /**
     * When non-null, overrides the host that getHost would otherwise parse from url.
     */
    protected String host;
    /**
     * When non-null, overrides the name parsed from url and also marks the properties as a custom
     * url for isCustomUrl and getDescriptor.
     */
    protected String databaseName;

    @NotNull
    @Contract("_, _ -> new")
    public static DbProperties create(@NotNull DbType dbType, @NotNull String namespace) {
        DbProperties dbProperties = dbType.createDbProperties();
        // Oracle types get no url here; every other type gets one built from the default host and
        // the namespace as the database name.
        if (!(dbType instanceof OracleType)) {
            dbProperties.setUrl(DEFAULT_HOST, namespace);
        }
        return dbProperties;
    }

    @NotNull
    @Contract("_, _ -> new")
    public static DbProperties create(@NotNull Project project, @NotNull String url) {
        // Takes the first known type whose url prefix starts the given url. Custom types report
        // their prefix through a freshly built properties object, and requireNonNull makes a null
        // prefix throw instead of being skipped. With no match the url is kept on an
        // UnknownDbProperties.
        return StreamEx.of(CustomDbLoader.getInstance(project).allTypes(true, true))
                .findFirst(type -> url.startsWith(Objects.requireNonNull(type instanceof CustomDbType
                        ? type.createDbProperties().getUrlPrefix()
                        : type.getUrlPrefix())))
                .map(DbType::createDbProperties)
                .orElse(new UnknownDbProperties())
                .setUrl(url);
    }

    @NotNull
    @Contract("_, _ -> new")
    public static DbProperties create(@NotNull String url, DbType dbType) {
        // A null dbType falls back to UnknownDbProperties, and the url is stored either way.
        return Optional.ofNullable(dbType)
                       .map(DbType::createDbProperties)
                       .orElse(new UnknownDbProperties())
                       .setUrl(url);
    }

    @NotNull
    @Contract("_, _, _ -> new")
    public static DbProperties createCurrentDbProperties(@NotNull Project project,
                                                         @NotNull String url,
                                                         @Nullable("null means main db properties") String dataStoreName) {
        AppPropertiesFacade appProperties = AppPropertiesFacade.getInstance(project);
        String dbmsType = DdlLoader.getCubaDbmsTypeKey(dataStoreName);
        String dbmsId = appProperties.getProperty(CubaModule.CORE, dbmsType);
        if (StringUtil.isEmpty(dbmsId)) {
            log.warn("Failed to get value of '" + dbmsType + "'. Db properties are not initialized for url: " + url);
            return new UnknownDbProperties();
        }
        // The main store, marked by a null or empty name or "jdbc/CubaDS", reads the plain version
        // key; any other store reads the key with "_" and its name appended.
        String versionKey = StringUtil.isEmpty(dataStoreName) || "jdbc/CubaDS".equals(dataStoreName)
                ? "cuba.dbmsVersion"
                : "cuba.dbmsVersion_" + dataStoreName;
        String dbmsVersion = appProperties.getProperty(CubaModule.CORE, versionKey);
        // A type matches when its dbms id equals the configured one and its version equals the
        // configured version. With no configured version, only a type whose version is "2005" is
        // accepted.
        DbType[] dbTypes = StreamEx.of(CustomDbLoader.getInstance(project).allTypes(true, true))
                .filter(type -> dbmsId.equals(type.getCubaDbmsId())
                        && (Objects.equals(dbmsVersion, type.getDbmsVersion())
                        || StringUtils.isEmpty(dbmsVersion) && type.getDbmsVersion().equals("2005")))
                .toArray(DbType.class);
        if (dbTypes.length == 0) {
            log.warn("DbType with id = '" + dbmsId + "' has not found");
            return new UnknownDbProperties();
        } else if (dbTypes.length == 1)
            return dbTypes[0].createDbProperties().setUrl(url);
        // Several candidates share the id, so the url prefix decides. Empty prefixes are skipped
        // so they cannot match every url, and if nothing fits the result is UnknownDbProperties.
        return StreamEx.of(dbTypes)
                .findFirst(type -> {
                    String urlPrefix = type instanceof CustomDbType
                            ? type.createDbProperties().getUrlPrefix()
                            : type.getUrlPrefix();
                    return StringUtil.isNotEmpty(urlPrefix) && url.startsWith(urlPrefix);
                })
                .map(type -> type.createDbProperties().setUrl(url))
                .orElse(new UnknownDbProperties());
    }

    public static DbProperties createCustomUrlDbProperties(@NotNull Project project,
                                                           @Nullable("null means main db properties") String dataStoreName,
                                                           @NotNull String host,
                                                           @NotNull String dbName,
                                                           @NotNull String connectionParams) {
        AppPropertiesFacade appProperties = AppPropertiesFacade.getInstance(project);
        String dbmsType = DdlLoader.getCubaDbmsTypeKey(dataStoreName);
        String dbmsId = appProperties.getProperty(CubaModule.CORE, dbmsType);
        if (StringUtil.isEmpty(dbmsId)) {
            log.warn("Failed to get value of '" + dbmsType + "'. Db properties are not initialized for dataStore: "
                    + dataStoreName);
            return new UnknownDbProperties();
        }
        // Unlike createCurrentDbProperties, only an empty store name selects the plain version key
        // here.
        String versionKey = StringUtil.isEmpty(dataStoreName) ? "cuba.dbmsVersion" : "cuba.dbmsVersion_" + dataStoreName;
        String dbmsVersion = appProperties.getProperty(CubaModule.CORE, versionKey);
        DbType[] dbTypes = StreamEx.of(CustomDbLoader.getInstance(project).allTypes(true, true))
                .filter(type -> dbmsId.equals(type.getCubaDbmsId())
                        && (Objects.equals(dbmsVersion, type.getDbmsVersion())
                        || StringUtils.isEmpty(dbmsVersion) && type.getDbmsVersion().equals("2008")))
                .toArray(DbType.class);
        if (dbTypes.length == 0) {
            log.warn("DbType with id = '" + dbmsId + "' has not found");
            return new UnknownDbProperties();
        }
        // The first matching type wins, with no url prefix check, and the url is assembled from
        // the given parts.
        return dbTypes[0].createDbProperties().setUrl(host, dbName, connectionParams);
    }

    public abstract String getDriver();

    @Nullable
    public String getUrlPrefix() {
        // Reads the prefix from dbType, so dbType must be set before any setUrl overload that
        // builds a url from parts.
        return this.dbType.getUrlPrefix();
    }

    public DbType getType() {
        return this.dbType;
    }

    @Nullable
    public String getUrl() {
        return this.url;
    }

    /**
     * Keeps whatever connection parameters the current url already carries. getConnectionParams
     * returns null when url is null, and requireNonNull then throws.
     */
    @Contract("_, _ -> this")
    private DbProperties setUrl(@NotNull String host, @NotNull String dbName) {
        setUrl(host, dbName, Objects.requireNonNull(getConnectionParams()));
        return this;
    }

    @Contract("_, _, _ -> this")
    public DbProperties setUrl(@NotNull String host, @NotNull String dbName, @NotNull String connectionParams) {
        this.url = getUrlPrefix() + host + "/" + dbName + connectionParams;
        return this;
    }

    @Contract("_ -> this")
    public DbProperties setUrl(@Nullable String url) {
        this.url = url;
        return this;
    }

    @Nullable
    public String getUrlWithoutParams() {
        if (this.url == null) {
            return null;
        }
        // Uses the last ?, and a ? at index 0 or no ? at all returns the url unchanged.
        int indexOfQuestion = this.url.lastIndexOf('?');
        return (indexOfQuestion <= 0) ? this.url : this.url.substring(0, indexOfQuestion);
    }

    @Nullable
    public String getHost() {
        if (this.host != null) {
            return this.host;
        }
        if (this.url == null) {
            return null;
        }
        int indexOfSlash1 = this.url.lastIndexOf('/');
        if (indexOfSlash1 <= 0) {
            return "";
        }
        String substring = this.url.substring(0, indexOfSlash1);
        int indexOfSlash2 = substring.lastIndexOf('/');
        if (indexOfSlash2 <= 0) {
            return "";
        }
        return substring.substring(indexOfSlash2 + 1);
    }

    @Contract("_ -> this")
    public DbProperties setHost(@Nullable String host) {
        // Blank or whitespace-only input is stored as null, so getHost goes back to parsing the
        // url.
        this.host = StringUtil.nullize(StringUtil.isEmptyOrSpaces(host) ? null : host);
        return this;
    }

    @Nullable
    public String substringWithLastSlash() {
        if (this.url == null) {
            return null;
        }
        // Returns everything after the last slash, name plus parameters, or null when there is no
        // slash past index 0.
        int indexOfSlash1 = this.url.lastIndexOf('/');
        if (indexOfSlash1 <= 0) {
            return null;
        }
        return this.url.substring(indexOfSlash1 + 1);
    }

    @Nullable
    public String getConnectionParams() {
        if (this.url == null) {
            return null;
        }
        // A url whose last segment is blank has no parameters and gives an empty string; a null
        // url gives null.
        String databaseName = substringWithLastSlash();
        if (StringUtils.isBlank(databaseName)) {
            return "";
        }
        Matcher matcher = CONN_PARAMS_PATTERN.matcher(databaseName);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    @Nullable
    @Contract("null -> null")
    public String getConnectionParam(@Nullable String name) {
        String connectionParams = getConnectionParams();
        if (StringUtils.isBlank(connectionParams)) {
            return null;
        }
        connectionParams = connectionParams.trim();
        // A leading ? is removed so the first key is not read as "?key".
        if (connectionParams.startsWith("?")) {
            connectionParams = connectionParams.substring(1);
        }
        String[] params = CONN_PARAMS_DELIMITER.split(connectionParams);
        for (String param : params) {
            // Parts that do not split into exactly two pieces are skipped, such as flags without
            // "=" or values containing "=". A null name never equals a split key, so it falls
            // through to null.
            String[] keyValue = param.split("=");
            if (keyValue.length != 2 || !ObjectUtils.equals(name, keyValue[0])) {
                continue;
            }
            String value = keyValue[1];
            // Double quotes are removed from the value, so b="x" returns x.
            if (StringUtils.isNotBlank(value)) {
                Matcher matcher = QUOTE_PATTERN.matcher(value);
                value = matcher.replaceAll("");
            }
            return value;
        }
        return null;
    }

    @NotNull
    public String getDatabaseName() {
        if (this.databaseName != null) {
            return this.databaseName;
        }
        // An explicit databaseName short-circuits this parsing. Otherwise a url without a usable
        // last segment gives "" and never null.
        String databaseName = substringWithLastSlash();
        if (StringUtils.isBlank(databaseName)) {
            return "";
        }
        String[] split = DB_NAMES_DELIMITER.split(databaseName);
        return (split.length == 0) ? "" : split[0];
    }

    @Contract("_ -> this")
    public DbProperties setDatabaseName(@Nullable String databaseName) {
        // Blank input clears the override, which also makes isCustomUrl false.
        this.databaseName = StringUtil.nullize(StringUtil.isEmptyOrSpaces(databaseName) ? null : databaseName);
        return this;
    }

    public boolean isCustomUrl() {
        return this.databaseName != null;
    }

    @NotNull
    public String getUser() {
        return this.user;
    }

    @Contract("_ -> this")
    public DbProperties setUser(@Nullable String user) {
        // Null is stored as "" so the getter can keep its NotNull contract; the other credential
        // setters below do the same.
        this.user = Strings.nullToEmpty(user);
        return this;
    }

    @NotNull
    public String getPassword() {
        return this.password;
    }

    @Contract("_ -> this")
    public DbProperties setPassword(@Nullable String password) {
        this.password = Strings.nullToEmpty(password);
        return this;
    }

    @NotNull
    public String getSystemUser() {
        return this.systemUser;
    }

    @Contract("_ -> this")
    public DbProperties setSystemUser(@Nullable String systemUser) {
        this.systemUser = Strings.nullToEmpty(systemUser);
        return this;
    }

    @NotNull
    public String getSystemPassword() {
        return this.systemPassword;
    }

    @Contract("_ -> this")
    public DbProperties setSystemPassword(@Nullable String systemPassword) {
        this.systemPassword = Strings.nullToEmpty(systemPassword);
        return this;
    }

    @Nullable
    public String getValidationQuery() {
        return null;
    }

    public abstract String getJdbcDriverDependency(BaseProjectsGroup model);

    @NotNull
    public String getJdbcDriverDependencyConfig() {
        return "";
    }

    @NotNull
    public String getTimeStampType() {
        return "";
    }

    public String getDescriptor() {
        // Custom urls are shown raw, cut to their first 50 characters plus "..." when longer.
        // Otherwise the descriptor is the dbms id with the host and name, e.g. "id
        // (localhost/app)", and it is empty when there is no url.
        if (isCustomUrl()) {
            return this.url != null && this.url.length() > 50 ? this.url.substring(0, 50) + "..." : this.url;
        } else if (StringUtil.isNotEmpty(getUrl())) {
            return getType().getCubaDbmsId() + " (" + getHost() + "/" + getDatabaseName() + ")";
        } else {
            return "";
        }
    }

    @Contract(value = "null -> false", pure = true)
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so two different subclasses are never equal even
        // when every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        DbProperties that = (DbProperties) o;
        return Objects.equals(password, that.password)
                && Objects.equals(dbType, that.dbType)
                && Objects.equals(url, that.url)
                && Objects.equals(user, that.user)
                && Objects.equals(systemUser, that.systemUser)
                && Objects.equals(systemPassword, that.systemPassword)
                && Objects.equals(host, that.host)
                && Objects.equals(databaseName, that.databaseName);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, which keeps the two consistent.
        return Objects.hash(dbType, url, user, password, systemUser, systemPassword, host, databaseName);
    }
}
