/*
 * Defines a fixed set of database kinds as shared static instances, each a private subclass that
 * overrides defaults on the abstract base. Each kind supplies a properties object for a project
 * and tells whether an SQLException means the database is missing. It also handles identifier case
 * and the default schema. The Prev methods return regexes that find existing driver variable, jdbc
 * and testRuntime entries in script text, and the Curr methods build lines of the same shape from
 * a DbProperties' current driver coordinates.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.dbprop.HsqlDbProperties;
import com.telsaria.studio.common.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.common.model.dbprop.MssqlJtdsDbProperties;
import com.telsaria.studio.common.model.dbprop.MySqlDbProperties;
import com.telsaria.studio.common.model.dbprop.OracleDbProperties;
import com.telsaria.studio.common.model.dbprop.PostgresDbProperties;
import com.telsaria.studio.common.model.dbprop.UnknownDbProperties;

import java.sql.SQLException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public abstract class DbType {

    /**
     * Shared instances; the three MSSQL ones all report the id "mssql" and differ only in caption
     * and dbmsVersion, so getId alone cannot tell them apart.
     */
    public static final DbType UNKNOWN = new UnknownType();

    public static final DbType POSTGRES = new PostgresType();

    public static final DbType MSSQL = new MssqlType();
    public static final DbType MSSQL_2012 = new Mssql2012Type();
    public static final DbType MSSQL_2005 = new Mssql2005Type();

    public static final DbType ORACLE = new OracleType();

    public static final DbType HSQL = new HsqlType();

    public static final DbType MYSQL = new Mysql();

    private String caption;
    private String id;
    private String dbmsVersion;

    /**
     * dbmsVersion is set only through this constructor; the two-argument one leaves it null, as do
     * MSSQL and ORACLE.
     */
    DbType(String caption, String id, String dbmsVersion) {
        this.caption = caption;
        this.id = id;
        this.dbmsVersion = dbmsVersion;
    }

    public DbType(String caption, String id) {
        this.caption = caption;
        this.id = id;
    }

    public String getDbmsVersion() {
        return dbmsVersion;
    }

    public String getId() {
        return id;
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
     * The default accepts any identifier, null included; the Postgres, Oracle and HSQL types
     * narrow this to non-blank names already in one case.
     */
    public boolean matchDbIdentifierCase(String dbIdentifier) {
        return true;
    }

    /**
     * The default returns the input unchanged, null included, whereas the overrides turn null into
     * an empty string before changing case.
     */
    public String convertDbIdentifierCase(String identifier) {
        return identifier;
    }

    public int getLoginTimeout() {
        return -1;
    }

    public abstract boolean isNonexistentDatabaseException(SQLException sqlException);

    public abstract DbProperties createDbProperties(Project project);

    /**
     * With id "postgres" this yields def\s+postgres\s*=\s*'.*?', which matches a line such as def
     * postgres = 'g:a:1' whose value is single-quoted, the shape getCurrDriverVar produces.
     */
    public String getPrevDriverVarPattern() {
        return "def\\s+" + getId() + "\\s*=\\s*'.*?'";
    }

    /**
     * Matches jdbc(postgres) with any spacing inside the parentheses; platformVersion is ignored
     * here and used only by the MSSQL override.
     */
    public String getPrevJdbcDepPattern(String platformVersion) {
        return "jdbc\\s*?\\(\\s*?" + getId() + "\\s*?\\)";
    }

    public String getPrevTestRuntimePattern(String platformVersion) {
        return "testRuntime\\s*?\\(\\s*?" + getId() + "\\s*?\\)";
    }

    /**
     * Builds def <id> = '<coordinates>' from the properties' driver dependency, e.g. def mysql =
     * 'g:a:1' when getJdbcDriverDependency returns g:a:1; platformVersion is unused.
     */
    public String getCurrDriverVar(String platformVersion, DbProperties dbProperties) {
        String jdbcGav = dbProperties.getJdbcDriverDependency();
        return "def " + getId() + " = '" + jdbcGav + "'";
    }

    /**
     * Appends the properties' dependency config text straight after jdbc(<id>) with no separator,
     * so any spacing or braces must come from that config string.
     */
    public String getCurrJdbcDep(String platformVersion, DbProperties dbProperties) {
        String currJdbcDepConf = dbProperties.getJdbcDriverDependencyConfig();
        return "jdbc(" + getId() + ")" + currJdbcDepConf;
    }

    public String getCurrTestRuntime(String platformVersion, DbProperties dbProperties) {
        String currJdbcDepConf = dbProperties.getJdbcDriverDependencyConfig();
        return "testRuntime(" + getId() + ")" + currJdbcDepConf;
    }

    /**
     * Null by default; subclasses return a name, keep null, or, for the unknown type, throw.
     */
    public String getSchema(DbProperties dbProperties) {
        return null;
    }

    @Override
    public String toString() {
        return caption;
    }

    /**
     * Placeholder kind: every pattern and line builder returns null, the exception check is false
     * for every input, and schema lookup throws.
     */
    private static class UnknownType extends DbType {
        private static final String ID = "unknown";

        UnknownType() {
            super("Unknown", "unknown");
        }

        @Override
        public DbProperties createDbProperties(Project project) {
            return new UnknownDbProperties();
        }

        @Override
        public String getPrevDriverVarPattern() {
            return null;
        }

        @Override
        public String getPrevJdbcDepPattern(String platformVersion) {
            return null;
        }

        @Override
        public String getPrevTestRuntimePattern(String platformVersion) {
            return null;
        }

        @Override
        public String getCurrDriverVar(String platformVersion, DbProperties dbProperties) {
            return null;
        }

        @Override
        public String getCurrJdbcDep(String platformVersion, DbProperties dbProperties) {
            return null;
        }

        @Override
        public String getCurrTestRuntime(String platformVersion, DbProperties dbProperties) {
            return null;
        }

        @Override
        public boolean isNonexistentDatabaseException(SQLException sqlException) {
            return false;
        }

        @Override
        public String getSchema(DbProperties dbProperties) {
            throw new UnsupportedOperationException("Unsupported database");
        }
    }

    private static class PostgresType extends DbType {
        private static final String ID = "postgres";

        PostgresType() {
            super("PostgreSQL", "postgres");
        }

        @Override
        public DbProperties createDbProperties(Project project) {
            return new PostgresDbProperties();
        }

        /**
         * True only for non-blank text already in lower case: "orders_1" passes, while "Orders"
         * and "" fail.
         */
        @Override
        public boolean matchDbIdentifierCase(String dbIdentifier) {
            return StringUtils.isNotBlank(dbIdentifier) && dbIdentifier.toLowerCase().equals(dbIdentifier);
        }

        @Override
        public String convertDbIdentifierCase(String identifier) {
            // Null becomes "" first, so "MyTable" gives "mytable" and null gives "".
            return Strings.nullToEmpty(identifier).toLowerCase();
        }

        @Override
        public boolean isNonexistentDatabaseException(SQLException sqlException) {
            return "3D000".equals(sqlException.getSQLState());
        }

        @Nullable
        @Override
        public String getSchema(DbProperties dbProperties) {
            // Uses the currentSchema connection parameter when it is non-blank and otherwise falls
            // back to "public"; a value of only spaces also falls back.
            String currentSchema = dbProperties.getConnectionParam("currentSchema");
            return StringUtils.isNotBlank(currentSchema) ? currentSchema : "public";
        }

        @Override
        public int getLoginTimeout() {
            return 5;
        }
    }

    private static class MssqlType extends DbType {
        private static final String ID = "mssql";

        MssqlType() {
            super("Microsoft SQL Server", "mssql");
        }

        public MssqlType(String caption, String id, String dbmsVersion) {
            super(caption, id, dbmsVersion);
        }

        @Override
        public DbProperties createDbProperties(Project project) {
            // The 2012 variant inherits this choice: when platform_6_5_plus holds for the
            // project's base projects group it gets MssqlDbProperties, otherwise
            // MssqlJtdsDbProperties.
            return BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup())
                    ? new MssqlDbProperties(this) : new MssqlJtdsDbProperties(this);
        }

        @Override
        public String getPrevJdbcDepPattern(String platformVersion) {
            // For platform versions above 6.4-SNAPSHOT the pattern also takes an optional trailing
            // { ... } block without nested braces, so an entry like jdbc(mssql) { exclude x } is
            // matched whole; older versions match only jdbc(mssql).
            return BaseProjectVersions.compare(platformVersion, "6.4-SNAPSHOT") > 0
                    ? "jdbc\\s*?\\(\\s*?" + getId() + "\\s*?\\)(\\s*\\{\\s*([^{}]*)\\s*})?"
                    : "jdbc\\s*?\\(\\s*?" + getId() + "\\s*?\\)";
        }

        @Override
        public String getPrevTestRuntimePattern(String platformVersion) {
            // Same version split as the jdbc pattern, applied to testRuntime(mssql) entries.
            return BaseProjectVersions.compare(platformVersion, "6.4-SNAPSHOT") > 0
                    ? "testRuntime\\s*?\\(\\s*?" + getId() + "\\s*?\\)(\\s*\\{\\s*([^{}]*)\\s*})?"
                    : "testRuntime\\s*?\\(\\s*?" + getId() + "\\s*?\\)";
        }

        @Override
        public boolean isNonexistentDatabaseException(SQLException sqlException) {
            // Either the SQL state or the error code alone is enough here, unlike the Oracle and
            // MySQL checks, which need both.
            return "3D000".equals(sqlException.getSQLState()) || sqlException.getErrorCode() == 4060;
        }

        @Nullable
        @Override
        public String getSchema(DbProperties dbProperties) {
            String currentSchema = dbProperties.getConnectionParam("currentSchema");
            // Same fallback rule as Postgres, but with "DBO" as the default.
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

    /**
     * Keeps all MssqlType behaviour, including the version-based properties choice; only the
     * caption and dbmsVersion differ.
     */
    private static class Mssql2012Type extends MssqlType {
        Mssql2012Type() {
            super("Microsoft SQL Server 2012+", "mssql", "2012");
        }
    }

    private static class Mssql2005Type extends MssqlType {
        Mssql2005Type() {
            super("Microsoft SQL Server 2005", "mssql", "2005");
        }

        @Override
        public DbProperties createDbProperties(Project project) {
            // Always MssqlJtdsDbProperties, whatever the project's platform version.
            return new MssqlJtdsDbProperties(this);
        }
    }

    private static class OracleType extends DbType {

        public static final String ID = "oracle";

        OracleType() {
            super("Oracle Database", "oracle", null);
        }

        @Override
        public boolean isDependencyInQuotes() {
            // Fits getCurrDriverVar below, whose value is a files(...) call rather than a quoted
            // string.
            return false;
        }

        @Override
        public DbProperties createDbProperties(Project project) {
            return new OracleDbProperties();
        }

        @Override
        public String getPrevDriverVarPattern() {
            // Matches def oracle = followed by anything up to the line end, so a files(...) value
            // and a quoted value are both found.
            return "def\\s+oracle\\s*=.+";
        }

        @Override
        public String getCurrDriverVar(String platformVersion, DbProperties dbProperties) {
            // Platform versions above 5.999-SNAPSHOT get the variable cuba.tomcat.dir and earlier
            // ones tomcatDir; dbProperties is not used, and the Java text \\$ emits a backslash
            // before the dollar sign.
            String tomcatDirVarName = BaseProjectVersions.compare(platformVersion,
                    "5.999-SNAPSHOT") > 0 ? "cuba.tomcat.dir" : "tomcatDir";
            return "def oracle = files(\"\\$" + tomcatDirVarName + "/lib/ojdbc6.jar\")";
        }

        @Override
        public boolean matchDbIdentifierCase(String dbIdentifier) {
            // Accepts only non-blank, all upper-case names, e.g. "ORDERS" but not "Orders".
            return StringUtils.isNotBlank(dbIdentifier) && dbIdentifier.toUpperCase().equals(dbIdentifier);
        }

        @Override
        public String convertDbIdentifierCase(String identifier) {
            return Strings.nullToEmpty(identifier).toUpperCase();
        }

        @Override
        public boolean isNonexistentDatabaseException(SQLException sqlException) {
            // Both the SQL state and the error code must match.
            return "72000".equals(sqlException.getSQLState()) && sqlException.getErrorCode() == 1017;
        }

        @Nullable
        @Override
        public String getSchema(DbProperties dbProperties) {
            // The schema is the connection user name in upper case, e.g. user app gives APP.
            return dbProperties.getUser().toUpperCase();
        }
    }

    private static class HsqlType extends DbType {
        public static final String ID = "hsql";

        HsqlType() {
            super("HSQLDB", "hsql");
        }

        @Override
        public DbProperties createDbProperties(Project project) {
            return new HsqlDbProperties();
        }

        @Override
        public boolean matchDbIdentifierCase(String dbIdentifier) {
            // Same upper-case rule as the Oracle type: non-blank and unchanged by toUpperCase.
            return StringUtils.isNotBlank(dbIdentifier) && dbIdentifier.toUpperCase().equals(dbIdentifier);
        }

        @Override
        public String convertDbIdentifierCase(String identifier) {
            return Strings.nullToEmpty(identifier).toUpperCase();
        }

        @Override
        public boolean isNonexistentDatabaseException(SQLException sqlException) {
            // Returns false for every exception, so this kind never reports a missing database.
            return false;
        }

        @Nullable
        @Override
        public String getSchema(DbProperties dbProperties) {
            // Fixed name, whatever the properties hold.
            return "PUBLIC";
        }
    }

    private static class Mysql extends DbType {
        public static final String ID = "mysql";

        Mysql() {
            super("MySQL", ID);
        }

        @Override
        public DbProperties createDbProperties(Project project) {
            return new MySqlDbProperties();
        }

        @Override
        public String getPrevDriverVarPattern() {
            // Like Oracle, accepts any right-hand side after def mysql =, although the inherited
            // getCurrDriverVar writes a single-quoted value.
            return "def\\s+" + ID + "\\s*=.+";
        }

        @Override
        public boolean isNonexistentDatabaseException(SQLException sqlException) {
            // The SQL state is shared by other errors, so the error code must match too.
            return "42000".equals(sqlException.getSQLState()) && sqlException.getErrorCode() == 1049;
        }

        @Nullable
        @Override
        public String getSchema(DbProperties dbProperties) {
            return null;
        }
    }
}
