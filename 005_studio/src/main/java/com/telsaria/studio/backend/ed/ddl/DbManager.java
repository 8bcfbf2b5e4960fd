/*
 * Gives the studio backend JDBC access to a project's databases: it loads drivers, opens
 * connections from DbProperties, runs scripts split into statements, and reads metadata such as
 * table, view and primary-key names and the applied update scripts. Most instance methods reach
 * the main database through getConnection(), which refuses to connect in read-only mode.
 * dbExists() calls openConnection directly, so it can tell a missing database from other failures
 * and, for HSQL, start the server and retry. The static helpers get the schema and identifier case
 * from the DbType, and test names against the reserved words of five built-in dialects and of any
 * custom types.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.exceptions.DbmsConnectionException;
import com.telsaria.studio.common.exceptions.HsqlConnectionException;
import com.telsaria.studio.common.model.CustomDbType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.CubaProject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbManager {

    /**
     * Changelog table of applied update scripts; getUpdateScriptsTableName converts it to the main
     * database's identifier case for metadata lookups.
     */
    private static final String DB_UPDATES_TABLE = "SYS_DB_CHANGELOG";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Built-in dialects shared by all instances; isReservedKeyword asks each of these five in
     * turn.
     */
    private static final DbDialect hsqlDialect = new HsqlDbDialect();
    private static final DbDialect postgresDialect = new PostgresDbDialect();
    private static final DbDialect mssqlDialect = new MssqlDbDialect();
    private static final DbDialect oracleDialect = new OracleDbDialect();
    private static final DbDialect mysqlDialect = new MysqlDbDialect();

    protected Project project;
    protected Config config;
    protected HsqlControl hsqlControl;

    public DbManager(Project project, Config config, HsqlControl hsqlControl) {
        this.project = project;
        this.config = config;
        this.hsqlControl = hsqlControl;
    }

    /**
     * Tries to load a JDBC driver for every type the loader returns. Only a missing HSQL driver
     * aborts with an exception; the others are just logged, so a missing driver for another type
     * does not stop the loop.
     */
    public void loadDrivers(CustomDbLoader customDbLoader) {
        for (DbType dbType : customDbLoader.allTypes(true, false)) {
            loadDriver(DbProperties.create(project, dbType), dbType == DbType.HSQL);
        }
    }

    /**
     * Class.forName loads the driver class, and a classic JDBC driver registers itself with
     * DriverManager while it loads.
     */
    private void loadDriver(DbProperties dbProperties, boolean required) {
        try {
            log.debug("Loading {}", dbProperties.getDriver());
            Class.forName(dbProperties.getDriver());
        } catch (ClassNotFoundException e) {
            String message = "JDBC driver not found: " + dbProperties.getDriver();
            if (required) {
                throw new RuntimeException(message, e);
            } else {
                log.info(message);
            }
        }
    }

    /**
     * Returns the primary key's name with its column names, in the order the metadata rows arrive.
     * The table name is first converted to the database's identifier case. The key name is taken
     * from the last row read, so a table with no key gives an empty name and an empty set.
     */
    public Pair<String, Set<String>> getPrimaryKeys(DatabaseMetaData metaData, String schema, DbProperties dbProperties, String table) throws SQLException {
        Set<String> primaryKeys = new LinkedHashSet<>();
        String pkName = "";

        try (ResultSet rs = metaData.getPrimaryKeys(metaData.getConnection().getCatalog(), schema, convertDbIdentifierCase(dbProperties, table))) {
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                pkName = rs.getString("PK_NAME");
                primaryKeys.add(columnName);
            }
        }
        return new Pair<>(pkName, primaryKeys);
    }

    /**
     * A blank script does nothing. Statements run one by one on a single connection. On failure,
     * the statement being run is put at the front of the error message so the caller sees which
     * one failed.
     */
    public void executeScript(DbProperties dbProperties, String script, boolean checkSemicolon) throws SQLException {
        if (StringUtils.isBlank(script)) return;

        script = script.trim();
        String currentStatement = "";
        try (Connection connection = getConnection(dbProperties)) {
            Statement stat = connection.createStatement();
            // With checkSemicolon, both ^ and ; end a statement, each optionally followed by one
            // newline; without it only ^ does, so semicolons stay inside a statement. Example:
            // "create table T (id int);\ninsert into T values (1);" splits into the create and the
            // insert, and split drops the trailing empty piece.
            String transactionSeparator = checkSemicolon ? "[\\^;]\\n?" : "[\\^]\\n?";
            for (String statement : script.split(transactionSeparator)) {
                // A piece that is exactly one comment line ending in a newline is skipped; a
                // comment followed by SQL is sent as it stands.
                if (!statement.matches("--[^\\n]*?\\n")) {
                    currentStatement = statement;
                    stat.execute(statement);
                }
            }
        } catch (SQLException sqlException) {
            String errorMsg = ">> The statement is executed: " + currentStatement + "\n" + sqlException.getMessage();
            throw new SQLException(errorMsg, sqlException);
        }
    }

    public Connection getConnection() {
        return getConnection(project.getMainDbProperties());
    }

    /**
     * Refuses to connect in read-only mode and turns a connect failure into an unchecked
     * exception, so callers need not handle SQLException here. The caller owns the returned
     * connection and must close it.
     */
    public Connection getConnection(DbProperties dbProperties) {
        Preconditions.checkNotNullArgument(dbProperties, "data base properties is null");
        if (config.isReadOnlyMode()) {
            throw new IllegalStateException("Tried to get JDBC connection in readonly mode");
        }
        try {
            return openConnection(dbProperties);
        } catch (SQLException e) {
            throw new RuntimeException("Cannot establish db connection", e);
        }
    }
    /**
     * Returns applied script names without any path, e.g. "a/b/01-init.sql" becomes "01-init.sql";
     * duplicates collapse in the set. If the changelog table is not found in the default schema,
     * an empty list is returned without querying.
     */
    public Collection<String> getAppliedUpdates() {
        try (Connection conn = getConnection()) {
            DatabaseMetaData metaData = conn.getMetaData();
            try (ResultSet tables = metaData.getTables(null, getDefaultSchema(project), getUpdateScriptsTableName(project), new String[] {"TABLE"})) {
                if (!tables.next())
                    return Collections.emptyList(); // no changelog table
            }
            Set<String> updates = new HashSet<>();
            try (ResultSet scripts = conn.createStatement()
                    .executeQuery("select SCRIPT_NAME from " + DB_UPDATES_TABLE)) {
                while (scripts.next()) {
                    String fullName = scripts.getString(1);
                    // lastIndexOf gives -1 when there is no slash, so idx + 1 keeps the whole
                    // name.
                    int idx = fullName.lastIndexOf('/');
                    updates.add(fullName.substring(idx + 1));
                }
            }
            return updates;
        } catch (SQLException e) {
            throw new RuntimeException("Cannot fetch database updates scripts names", e);
        }
    }

    /**
     * Lists base tables, not views, lowercased so callers can compare names however the database
     * cases identifiers. A null schema falls back to the main database's default schema.
     */
    public Set<String> getTablesInLowerCase(@Nullable String schema) throws SQLException {
        Set<String> tables = new HashSet<>();
        try (Connection conn = getConnection()) {
            DatabaseMetaData metaData = conn.getMetaData();
            try (ResultSet existingTables = metaData.getTables(null, schema == null ? getDefaultSchema(project) : schema, "%", new String[]{"TABLE"})) {
                while (existingTables.next()) {
                    // Column 3 of the getTables result is TABLE_NAME.
                    tables.add(existingTables.getString(3).toLowerCase());
                }
            }
        }
        return tables;
    }

    /**
     * Same lookup as getTablesInLowerCase but for views, always in the main database's default
     * schema.
     */
    public Set<String> getViewsInLowerCase() throws SQLException {
        Set<String> views = new HashSet<>();
        String schema = getDefaultSchema(project);
        try (Connection conn = getConnection()) {
            DatabaseMetaData metaData = conn.getMetaData();
            try (ResultSet existingViews = metaData.getTables(null, schema == null ? getDefaultSchema(project) : schema, "%", new String[]{"VIEW"})) {
                while (existingViews.next()) {
                    views.add(existingViews.getString(3).toLowerCase());
                }
            }
        }
        return views;
    }

    /**
     * A database that cannot be reached counts as uninitialized. For platform 6.1 and later,
     * reaching it is enough; otherwise the required tables of the CubaProject component must
     * exist.
     */
    public boolean dbInitialized() throws SQLException {
        if (! dbExists()) {
            return false;
        }

        if (BaseProjectVersions.platform_6_1_plus(project.getBaseProjectsGroup())) {
            return true;
        }

        return requiredTablesExist();
    }

    /**
     * Checks only the first CubaProject among all base projects, and throws if the project has
     * none.
     */
    public boolean requiredTablesExist() throws SQLException {
        BaseProject cuba = null;
        for (BaseProject baseProject : project.allBaseProjects()) {
            if (baseProject instanceof CubaProject) {
                cuba = baseProject;
                break;
            }
        }
        if (cuba == null) {
            throw new IllegalStateException("Cannot find application component of class " + CubaProject.class.getName());
        }

        List<BaseProject> baseProjects = new ArrayList<>();
        baseProjects.add(cuba);
        return requiredTablesExist(baseProjects);
    }

    /**
     * Stops at the first missing table, logs it and returns false. Required names are matched as
     * given against lowercased table names, so they are expected in lowercase.
     */
    public boolean requiredTablesExist(List<BaseProject> baseProjects) throws SQLException {
        Set<String> tables = getTablesInLowerCase(getDefaultSchema(project));
        for (BaseProject baseProject : baseProjects) {
            for (String requiredTable : baseProject.getRequiredTables()) {
                if (!tables.contains(requiredTable)) {
                    log.info("Table " + requiredTable.toUpperCase() + " required for '" + baseProject + "' application component is not found");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks that every main-store entity of the given components has its table. Entities without
     * a table name are skipped, and names are lowercased before lookup.
     */
    public boolean baseProjectsTablesExist(List<? extends BaseProject> baseProjects) throws SQLException {
        Set<String> existTables = getTablesInLowerCase(getDefaultSchema(project));
        for (BaseProject baseProject : baseProjects) {
            for (BaseEntity baseEntity : baseProject.getEntitiesOf("_MAIN_")) {
                String table = baseEntity.getTable();
                if (!StringUtils.isBlank(table) && !existTables.contains(table.toLowerCase()))
                    return false;
            }
        }
        return true;
    }

    /**
     * Opens and immediately closes a connection to the main database. What a failure means depends
     * on the type: UNKNOWN is unsupported, a missing database on other servers gives false, and
     * any other error is wrapped in a connection exception.
     */
    public boolean dbExists() throws SQLException {
        DbProperties dbprops = project.getMainDbProperties();
        try (Connection ignored = openConnection(dbprops)) {
            return true;
        } catch (SQLException sqlException) {
            DbType dbType = project.getMainDbProperties().getType();
            if (dbType == DbType.UNKNOWN) {
                throw new UnsupportedOperationException("Unsupported database");
            } else if (dbType == DbType.HSQL) {
                // For HSQL, SQLState 08001 or a missing alias is taken to mean the server is not
                // running. The server is then started and the connection retried once, and a
                // second failure is wrapped in HsqlConnectionException.
                if ("08001".equals(sqlException.getSQLState())
                    || "General error: database alias does not exist".equals(sqlException.getMessage())) {

                    hsqlControl.startServer(dbprops);
                    try (Connection c = openConnection(dbprops)) {
                        return true;
                    } catch (SQLException retryException) {
                        throw new HsqlConnectionException(retryException);
                    }

                } else {
                    throw new HsqlConnectionException(sqlException);
                }
            } else if (dbType.isNonexistentDatabaseException(sqlException)) {
                return false;
            } else {
                throw new DbmsConnectionException(sqlException);
            }
        }
    }

    /**
     * Builds driver properties from the user and password. It adds loginTimeout only when the type
     * gives a positive value, and currentSchema only when that connection parameter is not blank,
     * then connects through DriverManager.
     */
    private Connection openConnection(DbProperties dbprops) throws SQLException {
        log.debug("Opening connection to DB: url={}, user={}", dbprops.getUrl(), dbprops.getUser());

        Properties props = new Properties();
        props.setProperty("user", dbprops.getUser());
        props.setProperty("password", dbprops.getPassword());

        DbType dbType = dbprops.getType();
        int loginTimeout = dbType.getLoginTimeout();
        if (loginTimeout > 0) {
            props.setProperty("loginTimeout", String.valueOf(loginTimeout));
        }

        String currentSchema = dbprops.getConnectionParam("currentSchema");
        if (StringUtils.isNotBlank(currentSchema)) {
            props.setProperty("currentSchema", currentSchema);
        }

        return DriverManager.getConnection(dbprops.getUrl(), props);
    }

    @Nullable
    public static String getDefaultSchema(Project project) {
        return getDefaultSchema(project.getMainDbProperties());
    }

    @Nullable
    public static String getDefaultSchema(DbProperties dbProperties) {
        DbType dbType = dbProperties.getType();
        return dbType.getSchema(dbProperties);
    }

    public static String convertDbIdentifierCase(Project project, String identifier) {
        return convertDbIdentifierCase(project.getMainDbProperties(), identifier);
    }

    /**
     * Uses the type's case rule for unquoted identifiers. UNKNOWN throws, so callers must have a
     * known type.
     */
    public static String convertDbIdentifierCase(DbProperties dbProperties, String identifier) {
        DbType dbType = dbProperties.getType();
        if (dbType == DbType.UNKNOWN) {
            throw new UnsupportedOperationException("Unsupported database");
        }
        return dbType.convertDbIdentifierCase(identifier);
    }

    /**
     * Names in the project setting freeDbmsKeywords are checked first, case-insensitively, and are
     * never reserved. Otherwise a word is reserved if any built-in dialect, or the dialect of any
     * custom-type RDBMS store in the project, reserves it. Example: with "value" in
     * freeDbmsKeywords, "VALUE" returns false even if a dialect lists it.
     */
    public static boolean isReservedKeyword(String keyword, @Nullable Project project) {
        if (project != null) {
            List<String> freeDbmsKeywords = project.getSettingsList("freeDbmsKeywords");
            for (String freeDbmsKeyword : freeDbmsKeywords) {
                if (freeDbmsKeyword.equalsIgnoreCase(keyword)) return false;
            }
        }
        if (hsqlDialect.isReservedKeyword(keyword)
                || postgresDialect.isReservedKeyword(keyword)
                || mssqlDialect.isReservedKeyword(keyword)
                || oracleDialect.isReservedKeyword(keyword)
                || mysqlDialect.isReservedKeyword(keyword))
            return true;
        if (project != null) {
            // A custom type without a DDL generator counts as not reserving the word.
            return RdbmsStore.getAllRdbms(project).stream().anyMatch(rdbmsStore -> {
                DbProperties dbProperties = rdbmsStore.getDbProperties();
                DbType type = dbProperties.getType();
                if (type instanceof CustomDbType) {
                    DdlGenerator ddlGenerator = ((CustomDbType) type).getDdlGenerator();
                    return ddlGenerator != null && ddlGenerator.getDbDialect().isReservedKeyword(keyword);
                }
                return false;
            });
        }
        return false;
    }

    public static String getUpdateScriptsTableName(Project project) {
        return convertDbIdentifierCase(project, DB_UPDATES_TABLE);
    }
}
