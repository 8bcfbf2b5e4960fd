/*
 * Describes each supported database kind through a shared set of DbType singletons, one subclass
 * per kind. For each kind it gives the display caption, a short id used in build-script text, the
 * JDBC URL prefix and any DBMS version. It also says how identifiers are cased, which SQLException
 * means the database is missing, and which DbProperties object to create. Callers pick a constant,
 * use the getPrev*Pattern regexes to find existing driver, jdbc and testRuntime lines and use the
 * getCurr* builders to produce replacement lines. getMasterUrl and getSchema then read host,
 * parameters and user from a DbProperties made by createDbProperties.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Objects;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbprop.HsqlDbProperties;
import com.telsaria.studio.backend.model.dbprop.HsqlInMemDbProperties;
import com.telsaria.studio.backend.model.dbprop.MariaDbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlJtdsDbProperties;
import com.telsaria.studio.backend.model.dbprop.MySqlDbProperties;
import com.telsaria.studio.backend.model.dbprop.OracleDbProperties;
import com.telsaria.studio.backend.model.dbprop.PostgresDbProperties;
import com.telsaria.studio.backend.model.dbprop.RedshiftDbProperties;
import com.telsaria.studio.backend.model.dbprop.UnknownDbProperties;
import com.telsaria.studio.backend.util.PlatformVersion;

import java.sql.SQLException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public abstract class DbType {
    /**
     * These shared instances are built when the class loads. Equality uses caption, id and
     * dbmsVersion, so HSQL and HSQL_INMEMORY share the id "hsql" yet are unequal because their
     * captions differ.
     */
    public static final DbType UNKNOWN = new UnknownType();
    public static final DbType POSTGRES = new PostgresType();
    public static final DbType MSSQL = new MssqlType();
    public static final DbType MSSQL_2012 = new Mssql2012Type();
    public static final DbType MSSQL_2005 = new Mssql2005Type();
    public static final DbType ORACLE = new OracleType();
    public static final DbType HSQL = new HsqlType();
    public static final DbType HSQL_INMEMORY = new HsqlInMemoryType();
    public static final DbType MYSQL = new Mysql();
    public static final DbType MARIA = new MariaType();
    public static final DbType REDSHIFT = new RedshiftType();

    public DbType(String caption, String id, @Nullable String urlPrefix) {
        this(caption, id);
        this.urlPrefix = urlPrefix;
    }

    /**
     * With this constructor urlPrefix and dbmsVersion stay null, as they do for UnknownType.
     */
    public DbType(String caption, String id) {
        this.caption = caption;
        this.id = id;
    }

    private String caption;
    private String id;
    private String urlPrefix;
    /**
     * Set only through the four-argument constructor; MSSQL_2005 and MSSQL_2012 carry "2005" and
     * "2012", and every other constant keeps null.
     */
    private String dbmsVersion;

    /**
     * Package-private, reached only through MssqlType's public constructor so the two versioned
     * SQL Server types can add a version.
     */
    DbType(String caption, String id, @Nullable String urlPrefix, @Nullable String dbmsVersion) {
        this(caption, id, urlPrefix);
        this.dbmsVersion = dbmsVersion;
    }

    @Nullable
    public String getDbmsVersion() {
        return dbmsVersion;
    }

    public String getId() {
        return id;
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

    public boolean isDependencyInQuotes() {
        return true;
    }

    /**
     * The base type accepts any identifier, blank ones included; the upper-case and lower-case
     * kinds override this together with convertDbIdentifierCase so that a converted name always
     * passes the match.
     */
    public boolean matchDbIdentifierCase(String dbIdentifier) {
        return true;
    }

    public String convertDbIdentifierCase(String dbIdentifier) {
        return dbIdentifier;
    }

    public int getLoginTimeout() {
        return -1; //Do not set
    }

    public abstract boolean isNonexistentDatabaseException(SQLException sex);

    @Contract(value = "-> new", pure = true)
    public abstract DbProperties createDbProperties();

    public String getPrevDriverVarPattern() {
        // For POSTGRES this yields def\s+postgres\s*=\s*'.*?', which matches def postgres =
        // 'a:b:1' but not a value in double quotes.
        return "def\\s+" + id + "\\s*=\\s*'.*?'";
    }

    /**
     * The version argument is ignored here; MssqlType uses it to decide whether a trailing brace
     * block is part of the match.
     */
    public String getPrevJdbcDepPattern(String version) {
        return "jdbc\\s*?\\(\\s*?" + id + "\\s*?\\)";
    }

    public String getPrevTestRuntimePattern(String version) {
        return "testRuntime\\s*?\\(\\s*?" + id + "\\s*?\\)";
    }

    /**
     * The field id is used, not getId(), so MariaType still writes "def maria = ..." although its
     * getId returns "mysql".
     */
    public String getCurrDriverVar(BaseProjectsGroup group, String version, @NotNull DbProperties dbProperties) {
        String cubaJdbcDepNotation = dbProperties.getJdbcDriverDependency(group);
        return "def " + id + " = '" + cubaJdbcDepNotation + "'";
    }

    public String getCurrJdbcDep(String version, @NotNull DbProperties dbProperties) {
        // The text returned by getJdbcDriverDependencyConfig is appended right after the closing
        // parenthesis, so any config block follows jdbc(id) directly.
        String props = dbProperties.getJdbcDriverDependencyConfig();
        return "jdbc(" + id + ")" + props;
    }

    public String getCurrTestRuntime(String version, @NotNull DbProperties dbProperties) {
        String props = dbProperties.getJdbcDriverDependencyConfig();
        return "testRuntime(" + id + ")" + props;
    }

    public String getMasterUrl(@NotNull DbProperties dbProperties) {
        return "jdbc:" + id + "://" + dbProperties.getHost() + dbProperties.getConnectionParams();
    }

    /**
     * Null here means the kind has no schema; the subclasses that can name a schema override this
     * method.
     */
    @Nullable
    public String getSchema(DbProperties dbProperties) {
        return null;
    }

    @Override
    public String toString() {
        return caption;
    }

    /**
     * instanceof lets instances of any subclass be compared, and urlPrefix is left out of the
     * check. hashCode uses the same three fields, so it stays consistent with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DbType)) return false;
        DbType type = (DbType) o;
        return com.google.common.base.Objects.equal(caption, type.caption) &&
                com.google.common.base.Objects.equal(id, type.id) &&
                com.google.common.base.Objects.equal(dbmsVersion, type.dbmsVersion);
    }

    @Override
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(caption, id, dbmsVersion);
    }

    /**
     * Uses the same "hsql" id as HsqlType, so its driver and dependency lines are the same. It
     * differs in caption, prefix and a master URL that ignores the host.
     */
    static class HsqlInMemoryType extends DbType {
        public static final String ID = "hsql";

        HsqlInMemoryType() {
            super("HSQLDB InMemory", ID, "jdbc:hsqldb:mem:");
        }

        @Override
        public DbProperties createDbProperties() {
            return new HsqlInMemDbProperties();
        }

        @Override
        public boolean matchDbIdentifierCase(String dbIdentifier) {
            // Only non-blank, fully upper-case names match: "USER_TBL" is true, while "user_tbl"
            // and "" are false.
            return StringUtils.isNotBlank(dbIdentifier) && dbIdentifier.toUpperCase().equals(dbIdentifier);
        }

        @Override
        public String convertDbIdentifierCase(String dbIdentifier) {
            return dbIdentifier.toUpperCase();
        }

        @Override
        public boolean isNonexistentDatabaseException(SQLException sex) {
            return false;
        }

        @Override
        public String getMasterUrl(@NotNull DbProperties dbProperties) {
            // The host and connection parameters are not used; an in-memory database always gets
            // this fixed URL.
            return "jdbc:hsqldb:mem:";
        }

        @Nullable
        @Override
        public String getSchema(DbProperties dbProperties) {
            // Returned without looking at the properties, so the schema is the same for every
            // connection.
            return "PUBLIC";
        }
    }

    static class HsqlType extends DbType {
        public static final String ID = "hsql";


        HsqlType() {
            super("HSQLDB", ID, "jdbc:hsqldb:hsql://");
        }

        @Override
        public DbProperties createDbProperties() {
            return new HsqlDbProperties();
        }

        @Override
        public boolean matchDbIdentifierCase(String dbIdentifier) {
            return StringUtils.isNotBlank(dbIdentifier) && dbIdentifier.toUpperCase().equals(dbIdentifier);
        }

        @Override
        public String convertDbIdentifierCase(String dbIdentifier) {
            return dbIdentifier.toUpperCase();
        }

        @Override
        public boolean isNonexistentDatabaseException(SQLException sex) {
            return false;
        }

        @Nullable
        @Override
        public String getSchema(DbProperties dbProperties) {
            return "PUBLIC";
        }
    }

    /**
     * getId reports "mysql" while the stored id stays "maria". Methods that call getId() and
     * methods that read the field, such as the inherited getCurrDriverVar and getCurrJdbcDep,
     * therefore see different ids.
     */
    public static class MariaType extends DbType {
        public static final String ID = "maria";

        MariaType() {
            super("MariaDB", "maria", "jdbc:mariadb://");
        }

        @Override
        public String getId() {
            return Mysql.ID;
        }

        @Override
        public DbProperties createDbProperties() {
            return new MariaDbProperties();
        }

        @Override
        public String getPrevDriverVarPattern() {
            // Matches anything after the equals sign up to the end of the line, so quoted strings
            // and files(...) forms are both found, unlike the base pattern, which only accepts
            // single-quoted values.
            return "def\\s+" + ID + "\\s*=.+";
        }

        @Override
        public boolean isNonexistentDatabaseException(SQLException sex) {
            // The SQL state and the vendor error code must both match; either one alone is not
            // treated as a missing database.
            return "42000".equals(sex.getSQLState()) && sex.getErrorCode() == 1049;
        }

        @Override
        public String getMasterUrl(@NotNull DbProperties dbProperties) {
            return getUrlPrefix() + dbProperties.getHost() + dbProperties.getConnectionParams();
        }

        @Nullable
        @Override
        public String getSchema(DbProperties dbProperties) {
            return null;
        }

    }

    /**
     * Keeps the mssql id but uses a different URL prefix, dbmsVersion "2005" and
     * MssqlJtdsDbProperties. The different caption and version keep it unequal to the other SQL
     * Server types.
     */
    static class Mssql2005Type extends MssqlType {

        Mssql2005Type() {
            super("Microsoft SQL Server 2005", "mssql", "jdbc:jtds:sqlserver://", "2005");
        }

        @Override
        public DbProperties createDbProperties() {
            return new MssqlJtdsDbProperties(this);
        }

    }

    /**
     * Same id, prefix and properties as MssqlType; only the caption and dbmsVersion "2012" set it
     * apart for equality.
     */
    static class Mssql2012Type extends MssqlType {

        Mssql2012Type() {
            super("Microsoft SQL Server 2012+", "mssql", "jdbc:sqlserver://", "2012");
        }

    }

    static class MssqlType extends DbType {
        private static final String ID = "mssql";
        private static final String URL_PREFIX = "jdbc:sqlserver://";

        MssqlType() {
            super("Microsoft SQL Server 2008", ID, URL_PREFIX);
        }

        public MssqlType(String caption, String id, String urlPrefix, String dbmsVersion) {
            super(caption, id, urlPrefix, dbmsVersion);
        }

        @Override
        public DbProperties createDbProperties() {
            // The type passes itself in, so the properties object can see which SQL Server variant
            // created it.
            return new MssqlDbProperties(this);
        }

        @Override
        public String getPrevJdbcDepPattern(String version) {
            // When PlatformVersion.compare reports the version above 6.4-SNAPSHOT, the match also
            // takes an optional brace block with no nested braces, such as jdbc(mssql) { exclude x
            // }, so the whole block is replaced together.
            return PlatformVersion.compare(version, "6.4-SNAPSHOT") > 0 ?
                    "jdbc\\s*?\\(\\s*?" + getId() + "\\s*?\\)(\\s*\\{\\s*([^{}]*)\\s*})?"
                    : "jdbc\\s*?\\(\\s*?" + getId() + "\\s*?\\)";
        }

        @Override
        public String getPrevTestRuntimePattern(String version) {
            return PlatformVersion.compare(version, "6.4-SNAPSHOT") > 0 ?
                    "testRuntime\\s*?\\(\\s*?" + getId() + "\\s*?\\)(\\s*\\{\\s*([^{}]*)\\s*})?"
                    : "testRuntime\\s*?\\(\\s*?" + getId() + "\\s*?\\)";
        }

        @Override
        public boolean isNonexistentDatabaseException(SQLException sex) {
            // Unlike MySQL and MariaDB, either the SQL state or the error code alone is enough.
            return "3D000".equals(sex.getSQLState()) || sex.getErrorCode() == 4060;
        }

        @Nullable
        @Override
        public String getSchema(DbProperties dbProperties) {
            // The currentSchema connection parameter wins when it is non-blank; otherwise DBO is
            // used.
            String currentSchema = dbProperties.getConnectionParam("currentSchema");
            return StringUtils.isNotBlank(currentSchema) ? currentSchema : "DBO";
        }

        @Override
        public int getLoginTimeout() {
            return 5;
        }

        @Override
        public boolean isMssql() {
            return true;
        }

    }

    static class Mysql extends DbType {
        public static final String ID = "mysql";

        Mysql() {
            super("MySQL", ID, "jdbc:mysql://");
        }

        @Override
        public DbProperties createDbProperties() {
            return new MySqlDbProperties();
        }

        @Override
        public String getPrevDriverVarPattern() {
            // Same wide match as MariaType, but it looks for the mysql variable name.
            return "def\\s+" + ID + "\\s*=.+";
        }

        @Override
        public boolean isNonexistentDatabaseException(SQLException sex) {
            return "42000".equals(sex.getSQLState()) && sex.getErrorCode() == 1049;
        }

        @Nullable
        @Override
        public String getSchema(DbProperties dbProperties) {
            return null;
        }
    }

    /**
     * Dependency text is not quoted here, and the driver variable points to a jar file instead of
     * a dependency notation.
     */
    static class OracleType extends DbType {
        public static final String ID = "oracle";

        OracleType() {
            super("Oracle Database", ID, "jdbc:oracle:thin:@//");
        }

        @Override
        public boolean isDependencyInQuotes() {
            return false;
        }

        @Override
        public DbProperties createDbProperties() {
            return new OracleDbProperties();
        }

        @Override
        public String getPrevDriverVarPattern() {
            return "def\\s+" + ID + "\\s*=.+";
        }

        @Override
        public String getCurrDriverVar(BaseProjectsGroup group, String version, @NotNull DbProperties dbProperties) {
            // A version above 5.999-SNAPSHOT gives def oracle =
            // files("$cuba.tomcat.dir/lib/ojdbc6.jar"); a lower or equal version uses $tomcatDir
            // instead.
            int platformComparisonResult = PlatformVersion.compare(version, "5.999-SNAPSHOT");
            String tomcatDirVar = platformComparisonResult > 0 ?
                    "cuba.tomcat.dir" : "tomcatDir";
            return "def " + getId() + " = files(\"$" + tomcatDirVar + "/lib/ojdbc6.jar\")";
        }

        @Override
        public boolean matchDbIdentifierCase(String dbIdentifier) {
            return StringUtils.isNotBlank(dbIdentifier) && dbIdentifier.toUpperCase().equals(dbIdentifier);
        }

        @Override
        public String convertDbIdentifierCase(String dbIdentifier) {
            return dbIdentifier.toUpperCase();
        }

        @Override
        public boolean isNonexistentDatabaseException(SQLException sex) {
            // The SQL state and the vendor code must both match.
            return "72000".equals(sex.getSQLState()) && sex.getErrorCode() == 1017;
        }

        @Nullable
        @Override
        public String getSchema(DbProperties dbProperties) {
            // The schema is the user name in upper case, so user "app" maps to schema APP, and the
            // connection parameters are not read.
            return dbProperties.getUser().toUpperCase();
        }
    }

    static class PostgresType extends DbType {
        public static final String ID = "postgres";

        PostgresType() {
            super("PostgreSQL", ID, "jdbc:postgresql://");
        }

        @Override
        public DbProperties createDbProperties() {
            return new PostgresDbProperties();
        }

        @Override
        public boolean matchDbIdentifierCase(String dbIdentifier) {
            return StringUtils.isNotBlank(dbIdentifier) && dbIdentifier.toLowerCase().equals(dbIdentifier);
        }

        @Override
        public String convertDbIdentifierCase(String dbIdentifier) {
            return dbIdentifier.toLowerCase();
        }

        @Override
        public boolean isNonexistentDatabaseException(SQLException sex) {
            return "3D000".equals(sex.getSQLState());
        }

        @Nullable
        @Override
        public String getSchema(DbProperties dbProperties) {
            String currentSchema = dbProperties.getConnectionParam("currentSchema");
            return StringUtils.isNotBlank(currentSchema) ? currentSchema : "public";
        }

        @Override
        public int getLoginTimeout() {
            return 5;
        }

    }

    /**
     * getId returns "postgres" for pattern and Oracle-style callers, while the field id "redshift"
     * is still used by the inherited driver-variable and dependency builders.
     */
    public static class RedshiftType extends DbType {
        public static final String ID = "redshift";

        RedshiftType() {
            super("Amazon Redshift", ID, "jdbc:redshift://");
        }

        @Override
        public String getId() {
            return PostgresType.ID;
        }

        @Override
        public DbProperties createDbProperties() {
            return new RedshiftDbProperties();
        }

        @Override
        public boolean matchDbIdentifierCase(String dbIdentifier) {
            return StringUtils.isNotBlank(dbIdentifier) && dbIdentifier.toLowerCase().equals(dbIdentifier);
        }

        @Override
        public String convertDbIdentifierCase(String dbIdentifier) {
            return dbIdentifier.toLowerCase();
        }

        @Nullable
        @Override
        public String getSchema(DbProperties dbProperties) {
            String currentSchema = dbProperties.getConnectionParam("currentSchema");
            return StringUtils.isNotBlank(currentSchema) ? currentSchema : "public";
        }

        @Override
        public boolean isNonexistentDatabaseException(SQLException sex) {
            return "3D000".equals(sex.getSQLState());
        }

        @Override
        public int getLoginTimeout() {
            return 5;
        }

        @Override
        public String getMasterUrl(@NotNull DbProperties dbProperties) {
            return getUrlPrefix() + dbProperties.getHost() + dbProperties.getConnectionParams();
        }
    }

    /**
     * Built with no URL prefix. Every build-script pattern and builder returns null, so callers
     * must check for null before using the text as a regex or a line.
     */
    static class UnknownType extends DbType {
        private static final String ID = "unknown";

        UnknownType() {
            super("Unknown", ID);
        }

        @Override
        public DbProperties createDbProperties() {
            return new UnknownDbProperties();
        }

        @Override
        public String getPrevDriverVarPattern() {
            return null;
        }

        @Override
        public String getPrevJdbcDepPattern(String version) {
            return null;
        }

        @Override
        public String getPrevTestRuntimePattern(String version) {
            return null;
        }

        @Override
        public String getCurrDriverVar(BaseProjectsGroup group, String version, @NotNull DbProperties dbProperties) {
            return null;
        }

        @Override
        public String getCurrJdbcDep(String version, @NotNull DbProperties dbProperties) {
            return null;
        }

        @Override
        public String getCurrTestRuntime(String version, @NotNull DbProperties dbProperties) {
            return null;
        }

        @Override
        public boolean isNonexistentDatabaseException(SQLException sex) {
            return false;
        }

        @Nullable
        @Override
        public String getSchema(DbProperties dbProperties) {
            // Unlike the other kinds, this throws instead of returning a schema or null.
            throw new UnsupportedOperationException("Unsupported database");
        }
    }

}
