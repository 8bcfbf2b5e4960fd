/*
 * Holds a database connection's type, JDBC url, user and system credentials, plus optional host
 * and database-name overrides, and reads host, database name and trailing parameters out of the
 * url text. The static factories pick a DbType from the types `CustomDbLoader` returns, either by
 * url prefix or by the `cuba.dbmsType`/`cuba.dbmsVersion` properties of the core module. They then
 * create the matching subclass through `createDbProperties` and store the url. Host and
 * database-name getters prefer an explicitly set override and otherwise derive the value from
 * slash and delimiter positions in the url. Setters return `this` so calls can be chained.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbprop.UnknownDbProperties;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Used to store/change/analyze a url (connection parameters)
 */
public abstract class DbProperties {

    private static final Logger log = Logger.getInstance(DbProperties.class);

    public static final String DEFAULT_HOST = "localhost";

    /**
     * Skips text up to the first `?`, `;`, `,` or backslash and captures from that delimiter to
     * the end, e.g. "app;create=true" gives ";create=true".
     */
    private static final Pattern CONN_PARAMS_PATTERN = Pattern.compile("[^?;,\\\\]*([?;,\\\\].*)");
    /**
     * Splits a parameter list on `&`, `,` or `;`, so "?a=1&b=2" and ";a=1;b=2" both yield the
     * pairs a=1 and b=2.
     */
    private static final Pattern CONN_PARAMS_DELIMITER = Pattern.compile("[&,;]");
    private static final Pattern QUOTE_PATTERN = Pattern.compile("\"");
    /**
     * Uses the same delimiter set as the parameter pattern, so the database name is the text
     * before the parameters begin.
     */
    private static final Pattern DB_NAMES_DELIMITER = Pattern.compile("[?;,\\\\]");

    protected DbType dbType;
    protected String url;
    protected String user = "";
    protected String password = "";
    protected String systemUser = "";
    protected String systemPassword = "";
    /**
     * When null, `getHost` and `getDatabaseName` derive their values from the url instead;
     * `isCustomUrl` reports whether `databaseName` is set.
     */
    protected String host;
    protected String databaseName;

    @NotNull
    @Contract("_, _ -> new")
    public static DbProperties create(@NotNull DbType dbType, @NotNull String dbName) {

        // Oracle is returned without a url; other types get the prefix plus "localhost/" plus
        // dbName plus the parameters of the url the new instance already holds.
        DbProperties props = dbType.createDbProperties();
        if (dbType != DbType.ORACLE) {
            props.setUrl(DEFAULT_HOST, dbName);
        }

        return props;
    }

    @NotNull
    @Contract("_, _ -> new")
    public static DbProperties create(@NotNull Project project, @NotNull String url) {

        // Takes the first type in `allTypes` order whose url prefix begins the url; for a
        // CustomDbType the prefix comes from a fresh properties instance. `requireNonNull` throws
        // if a prefix is null, and an unmatched url still gets stored on an UnknownDbProperties.
        return StreamEx.of(CustomDbLoader.getInstance(project).allTypes(true, true))
                .findFirst(dbType -> url.startsWith(Objects.requireNonNull(dbType instanceof CustomDbType
                        ? ((CustomDbType) dbType).createDbProperties().getUrlPrefix()
                        : dbType.getUrlPrefix())))
                .map(DbType::createDbProperties)
                .orElse(new UnknownDbProperties())
                .setUrl(url);
    }

    @NotNull
    @Contract("_, _, _ -> new")
    public static DbProperties createCurrentDbProperties(@NotNull Project project,
                                                         @NotNull String url,
                                                         @Nullable("null means main db properties") String db) {
        final AppPropertiesFacade appInstance = AppPropertiesFacade.getInstance(project);

        // An empty db or "jdbc/CubaDS" means the main datasource and uses the plain property name;
        // any other db, say "reports", uses "cuba.dbmsType_reports".
        final String dbmsTypePropName = !StringUtil.isEmpty(db) && !"jdbc/CubaDS".equals(db)
                ? "cuba.dbmsType_" + db
                : "cuba.dbmsType";

        final String dbmsType = appInstance.getProperty(CubaModule.CORE, dbmsTypePropName);
        if (StringUtil.isEmpty(dbmsType)) {
            log.warn("Failed to get value of '" + dbmsTypePropName + "'");
            // The url is not stored on this fallback, so `getUrl` returns null.
            return new UnknownDbProperties();
        }

        final String dbmsVersionPropName = !StringUtil.isEmpty(db) && !"jdbc/CubaDS".equals(db)
                ? "cuba.dbmsVersion_" + db
                : "cuba.dbmsVersion";
        final String dbmsVersion = appInstance.getProperty(CubaModule.CORE, dbmsVersionPropName);

        // An empty version property matches every type with the given id; otherwise the type's
        // dbms version must equal it exactly.
        final DbType[] dbTypes = StreamEx.of(CustomDbLoader.getInstance(project).allTypes(true, true))
                .filter(dbType -> dbmsType.equals(dbType.getId())
                        && (StringUtil.isEmpty(dbmsVersion) || dbmsVersion.equals(dbType.getDbmsVersion())))
                .toArray(DbType[]::new);
        // A single match is used whatever the url looks like; with several, the url prefix breaks
        // the tie and no prefix match gives UnknownDbProperties.
        switch (dbTypes.length) {
            case 0:
                log.warn("DbType with id = '" + dbmsType + "' has not found");
                return new UnknownDbProperties();
            case 1:
                return dbTypes[0].createDbProperties().setUrl(url);
            default:
                return StreamEx.of(dbTypes)
                        .findFirst(dbType -> StringUtil.isNotEmpty(dbType.getUrlPrefix()) && url.startsWith(dbType.getUrlPrefix()))
                        .map(dbType -> dbType.createDbProperties().setUrl(url))
                        .orElse(new UnknownDbProperties());
        }
    }

    public abstract String getDriver();

    @Nullable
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

    /**
     * Set url keeping the current connection params
     */
    @Contract("_, _ -> this")
    private DbProperties setUrl(@NotNull String host, @NotNull String dbName) {
        // Reuses the current url's parameters; `requireNonNull` throws NullPointerException when
        // the url is still null.
        return setUrl(host, dbName, Objects.requireNonNull(getConnectionParams()));
    }

    @Contract("_, _, _ -> this")
    public DbProperties setUrl(@NotNull String host, @NotNull String dbName, @NotNull String connectionParameters) {
        this.url = getUrlPrefix() + host + "/" + dbName + connectionParameters;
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

        int index = url.lastIndexOf('?');
        // A missing `?` (-1) or one at position 0 leaves the whole url.
        if (index <= 0) {
            return url;
        }

        return url.substring(0, index);
    }

    @Nullable
    public String getHost() {
        if (host != null) {
            return host;
        }

        if (url == null) {
            return null;
        }

        int lastIndex = url.lastIndexOf('/');
        if (lastIndex <= 0) {
            return "";
        }

        String substring = url.substring(0, lastIndex);

        lastIndex = substring.lastIndexOf('/');
        if (lastIndex <= 0) {
            return "";
        }

        return substring.substring(lastIndex + 1);
    }

    /**
     * Sets the host. If the value is blank set null.
     *
     * @see #getHost()
     */
    @Contract("_ -> this")
    public DbProperties setHost(@Nullable String host) {
        // Blank input becomes null so `getHost` falls back to reading the url.
        this.host = StringUtil.nullize(host, true);
        return this;
    }

    @Nullable
    public String substringWithLastSlash() {
        if (url == null) {
            return null;
        }

        // Returns null when there is no slash or the only slash is at position 0; a trailing slash
        // gives "".
        int lastIndex = url.lastIndexOf('/');
        if (lastIndex <= 0) {
            return null;
        }

        return url.substring(lastIndex + 1);
    }

    @Nullable
    public String getConnectionParams() {
        if (url == null) {
            return null;
        }

        String substring = substringWithLastSlash();
        // A missing or blank last segment has no parameters, giving "" rather than null.
        if (StringUtils.isBlank(substring)) {
            return "";
        }

        Matcher matcher = CONN_PARAMS_PATTERN.matcher(substring);
        // Without any delimiter in the last segment, e.g. "app", no match is found and "" is
        // returned.
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }

    /**
     * Get "?param=value1&param2=value2" -> getConnectionParam("param") -> "value1"
     *
     * @return value of param, null if nothing was found
     */
    @Nullable
    @Contract("null -> null")
    public String getConnectionParam(@Nullable String param) {
        String connectionParams = getConnectionParams();
        if (StringUtils.isBlank(connectionParams)) {
            return null;
        }

        String result = connectionParams.trim();
        // Only a leading `?` is stripped; a leading `;` leaves an empty first token, which the
        // length check below skips.
        if (result.startsWith("?")) {
            result = result.substring(1);
        }

        for (String s : CONN_PARAMS_DELIMITER.split(result)) {
            String[] split = s.split("=");

            // Skips pieces without exactly one `=`: "a=b=c" splits into three parts, and "a=" into
            // just ["a"] because `split` drops trailing empty strings.
            if (split.length != 2) {
                continue;
            }

            // `ObjectUtils.equals` makes a null name match nothing, so null yields null as the
            // contract states.
            if (ObjectUtils.equals(param, split[0])) {
                String value = split[1];
                if (StringUtils.isNotBlank(value)) {
                    // Strips every double quote, so a value written as "\"x\"" returns x; a
                    // whitespace-only value is returned unchanged.
                    return QUOTE_PATTERN.matcher(value).replaceAll("");
                } else return value;
            }
        }

        return null;
    }

    @NotNull
    public String getDatabaseName() {
        // An explicit name wins; otherwise the last url segment is cut at its first delimiter, so
        // "app?ssl=true" gives "app".
        if (this.databaseName != null) {
            return this.databaseName;
        }

        String substring = substringWithLastSlash();
        if (StringUtils.isBlank(substring)) {
            return "";
        }

        String[] split = DB_NAMES_DELIMITER.split(substring);
        // A segment made only of delimiters, such as "?", splits into an empty array, hence the
        // guard.
        return split.length == 0 ? "" : split[0];
    }

    @Contract("_ -> this")
    public DbProperties setDatabaseName(@Nullable String databaseName) {
        // Blank input becomes null, which turns `isCustomUrl` back to false and makes the getter
        // read the url again.
        this.databaseName = StringUtil.nullize(databaseName, true);
        return this;
    }

    public boolean isCustomUrl() {
        return databaseName != null;
    }

    @NotNull
    public String getUser() {
        return user;
    }

    @Contract("_ -> this")
    public DbProperties setUser(@Nullable String user) {
        // Null becomes "", which keeps the @NotNull getter true; the other credential setters do
        // the same.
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
        // Subclasses may override this; by default there is no validation query.
        return null;
    }

    public abstract String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup);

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
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // Equality needs the same concrete subclass and equal values for all eight fields,
        // matching the fields hashed in `hashCode`.
        if (o == null || getClass() != o.getClass()) return false;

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
