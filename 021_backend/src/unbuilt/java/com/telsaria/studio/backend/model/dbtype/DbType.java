/*
 * Describes each supported database: its caption, ids, URL prefix, separators, identifier case
 * rules and the build-script text that declares its JDBC driver. A fixed set of built-in instances
 * is created once as constants, and parse picks one by id and version. Subclasses override only
 * what differs. The prev methods return regular expressions, and the curr methods return text of
 * the same shape, so each curr string is matched by the prev pattern of the same name for the same
 * id.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public abstract class DbType {
    /**
     * UNKNOWN is a constant but is left out of allTypes, so parse never returns it.
     */
    public static final DbType UNKNOWN = new UnknownType();
    public static final DbType POSTGRES = new PostgresType();
    public static final DbType MSSQL = new MssqlType();
    public static final DbType MSSQL_2012 = new Mssql2012Type();
    public static final DbType MSSQL_2005 = new Mssql2005Type();
    public static final DbType ORACLE = new OracleType();
    public static final DbType HSQL = new HsqlType();
    public static final DbType HSQL_INMEMORY = new HsqlInMemoryType();
    public static final DbType MYSQL = new MysqlType();
    public static final DbType MARIA = new MariaType();
    public static final DbType REDSHIFT = new RedshiftType();

    /**
     * Order matters: parse returns the first entry whose id and version both match.
     */
    private static final List<DbType> allTypes =  ImmutableList.of(
            POSTGRES,
            MSSQL,
            MSSQL_2005,
            MSSQL_2012,
            ORACLE,
            HSQL,
            HSQL_INMEMORY,
            MYSQL,
            MARIA,
            REDSHIFT);


    protected String caption;
    protected String id;
    /**
     * The dbms id can differ from id; MariaType, for example, uses id "maria" with dbms id
     * "mysql".
     */
    protected String cubaDbmsId;
    protected String urlPrefix;

    protected String dbmsVersion;

    protected String startSeparator;
    protected String paramSeparator;

    public DbType(@NotNull String caption, @NotNull String id, @NotNull String cubaDbmsId, @Nullable String urlPrefix, @Nullable String dbmsVersion,
                  @Nullable String startSeparator, @Nullable String paramSeparator) {
        this.caption = caption;
        this.id = id;
        this.cubaDbmsId = cubaDbmsId;
        this.urlPrefix = urlPrefix;
        this.dbmsVersion = dbmsVersion;
        this.startSeparator = startSeparator;
        this.paramSeparator = paramSeparator;
    }

    @Nullable
    public String getDbmsVersion() {
        return dbmsVersion;
    }

    public String getId() {
        return id;
    }

    public String getCubaDbmsId() {
        return cubaDbmsId;
    }

    @Nullable
    public String getUrlPrefix() {
        return urlPrefix;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isMssql() {
        return false;
    }

    public boolean isDependencyInQuotes() { return true; }

    public boolean matchDbIdentifierCase(@Nullable String dbIdentifier) { return true; }

    public String convertDbIdentifierCase(@NotNull String dbIdentifier) {
        return dbIdentifier;
    }

    /**
     * -1 is the value for types that set no timeout; CustomDbType also falls back to it.
     */
    public int getLoginTimeout() { return -1; };

    public abstract boolean isNonexistentDatabaseException(SQLException e);

    /**
     * Declared to return a new object on each call, though CustomDbType may return null instead.
     */
    @Contract(value = "->new", pure = true)
    public abstract DbProperties createDbProperties();

    @Language("RegExp")
    public String getPrevDriverVarPattern() {
        // Example: id "hsql" gives a pattern that matches def hsql = 'x:y:1.0'; the lazy .*? stops
        // at the first closing quote.
        return "def\\s+" + id + "\\s*=\\s*'.*?'";
    }

    @Language("RegExp")
    public String getPrevJdbcDepPattern(String cubaProjectVersion) {
        // Matches jdbc(hsql) with any whitespace inside or before the parentheses, but nothing
        // that follows them.
        return "jdbc\\s*?\\(\\s*?" + id + "\\s*?\\)";
    }

    @Language("RegExp")
    public String getPrevTestRuntimePattern(String cubaProjectVersion) {
        return "testRuntime\\s*?\\(\\s*?" + id + "\\s*?\\)";
    }

    public String getCurrDriverVar(BaseProjectsGroup baseProjectsGroup, String cubaProjectVersion, @NotNull DbProperties dbProperties) {
        // Example: id "hsql" with dependency d gives def hsql = 'd', which getPrevDriverVarPattern
        // matches.
        String jdbcDriverDependency = dbProperties.getJdbcDriverDependency(baseProjectsGroup);
        return "def " + id + " = '" + jdbcDriverDependency + "'";
    }

    public String getCurrJdbcDep(String cubaProjectVersion, @NotNull DbProperties dbProperties) {
        String jdbcDriverDependencyConfig = dbProperties.getJdbcDriverDependencyConfig();
        // The driver dependency config is appended directly after the closing parenthesis, with no
        // separator.
        return "jdbc(" + id + ")" +
                jdbcDriverDependencyConfig;
    }

    public String getCurrTestRuntime(String cubaProjectVersion, @NotNull DbProperties dbProperties) {
        String jdbcDriverDependencyConfig = dbProperties.getJdbcDriverDependencyConfig();
        return "testRuntime(" + id + ")" +
                jdbcDriverDependencyConfig;
    }

    public String getMasterUrl(@NotNull DbProperties dbProperties) {
        return "jdbc:" + id + "://" + dbProperties.getHost() + dbProperties.getConnectionParams();
    }

    @Nullable
    public String getSchema(DbProperties dbProperties) {
        return null;
    }

    public String getStartSeparator() {
        return startSeparator;
    }

    public String getParamSeparator() {
        return paramSeparator;
    }

    @Override
    public String toString() {
        return caption;
    }

    @Nullable
    public static DbType parse(String cubaDbmsId, String dbmsVersion) {
        // Compares getId rather than getCubaDbmsId. A null dbmsVersion matches only types with no
        // version, and no match returns null. Example: parse("hsql", null) returns HSQL, not
        // HSQL_INMEMORY, whose id is hsqlinmem.
        for (DbType dbType : allTypes) {
            if (Objects.equals(dbType.getId(), cubaDbmsId)
                    && Objects.equals(dbType.getDbmsVersion(), dbmsVersion)) {
                return dbType;
            }
        }
        return null;
    }
}
