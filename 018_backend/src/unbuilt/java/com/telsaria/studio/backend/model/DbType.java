/*
 * Describes each supported database kind as a shared singleton subclass, exposed through the
 * constants below, with defaults that subclasses override. Each instance carries an id that is
 * spliced into regular expressions for finding earlier driver, jdbc and testRuntime lines in
 * script text, and into the current lines built from a DbProperties. Other hooks cover identifier
 * case, schema name, login timeout and recognising a missing-database SQLException.
 * createDbProperties gives each kind its own properties object.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.common.model.base.BaseProjectsGroup;

import java.sql.SQLException;

public abstract class DbType {

        /**
         * MSSQL, MSSQL_2012 and MSSQL_2005 all share the id "mssql" and differ in caption,
         * dbmsVersion and, for 2005, the properties class.
         */
        public static final DbType UNKNOWN =new UnknownDbType();
        public static final DbType POSTGRES = new PostgresDbType();
        public static final DbType MSSQL = new MssqlDbType();
        public static final DbType MSSQL_2012 = new Mssql2012DbType();
        public static final DbType MSSQL_2005 = new Mssql2005DbType();
        public static final DbType ORACLE = new OracleDbType();
        public static final DbType HSQL = new HsqlDbType();
        public static final DbType MYSQL = new MysqlDbType();

        /**
         * The two-argument constructor leaves this null, and only the MSSQL 2005 and 2012 kinds
         * set a non-null value.
         */
        private String dbmsVersion;
        private String id;
        private String caption;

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

        public abstract DbProperties createDbProperties();


        public boolean isMssql() {
            return false;
        }

        public boolean isDependencyInQuotes() {
            return true;
        }

        public boolean matchDbIdentifierCase(String dbIdentifier) {
            return true;
        }

        public String convertDbIdentifierCase(String dbIdentifier) {
            return dbIdentifier;
        }

        /**
         * Kinds that do not override this keep -1, while MSSQL and PostgreSQL return 5.
         */
        public int getLoginTimeout() {
            return -1;
        }

        public abstract boolean isNonexistentDatabaseException(SQLException e);

        public String getPrevDriverVarPattern() {
            // For id "postgres" this yields def\s+postgres\s*=\s*'.*?', which matches a line such
            // as def postgres = 'x' with any spacing around the equals sign.
            return "def\\s+" + id + "\\s*=\\s*'.*?'";
        }

        public String getPrevJdbcDepPattern(String studioVersion) {
            // studioVersion is ignored here; MssqlDbType overrides this method to widen the
            // pattern for later versions. This pattern matches jdbc(postgres) with optional
            // whitespace inside the parentheses.
            return "jdbc\\s*?\\(\\s*?" + id + "\\s*?\\)";
        }

        public String getPrevTestRuntimePattern(String studioVersion) {
            return "testRuntime\\s*?\\(\\s*?" + id + "\\s*?\\)";
        }

        public String getCurrDriverVar(BaseProjectsGroup baseProjectsGroup, String studioVersion, DbProperties dbProperties) {
            // Builds the counterpart of the line the previous pattern finds, e.g. def postgres =
            // 'dep' when the dependency text is dep.
            String jdbcDriverDependency = dbProperties.getJdbcDriverDependency(baseProjectsGroup);
            return "def " + id + " = '" + jdbcDriverDependency + "'";
        }

        public String getCurrJdbcDep(String studioVersion, DbProperties dbProperties) {
            // The config text is appended directly after jdbc(id), with no separator added here.
            String jdbcDriverDependencyConfig = dbProperties.getJdbcDriverDependencyConfig();
            return "jdbc(" + id + ")" + jdbcDriverDependencyConfig;
        }

        public String getCurrTestRuntime(String studioVersion, DbProperties dbProperties) {
            String jdbcDriverDependencyConfig = dbProperties.getJdbcDriverDependencyConfig();
            return "testRuntime(" + id + ")" + jdbcDriverDependencyConfig;
        }

        public String getSchema(DbProperties dbProperties){
            // Null by default; every subclass shown overrides this, UnknownDbType by throwing.
            return null;
        }

        @Override
        public String toString() {
            return caption;
        }
    }
