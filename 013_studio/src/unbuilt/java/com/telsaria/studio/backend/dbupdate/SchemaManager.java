/*
 * Gives the backend JDBC access to the project's database. It registers drivers at construction,
 * opens connections with per-database options and runs '^'-separated scripts. It reads table,
 * primary-key and changelog metadata, and decides whether the main database exists and holds the
 * tables it needs. Static helpers turn DbProperties into the schema name and identifier case each
 * database expects; getPrimaryKeys and getChangelogTableName pass names through
 * normalizeIdentifier before metadata lookups. Connections from getConnection are refused in
 * standard mode.
 */
package com.telsaria.studio.backend.dbupdate;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.exceptions.DatabaseAccessException;
import com.telsaria.studio.common.exceptions.DatabaseException;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.CubaProject;
import com.telsaria.studio.common.model.project.NamedItem;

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

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaManager {

    /**
     * The metadata check uses the normalized form from getChangelogTableName, while the select in
     * getExecutedScriptNames uses this literal, unquoted.
     */
    private static final String CHANGELOG_TABLE = "SYS_DB_CHANGELOG";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Shared by all instances; isReservedKeyword ORs all five, so a word that any one of them
     * reports counts as reserved.
     */
    private static final SequenceStrategy postgresKeywordChecker = new PostgresKeywordChecker();
    private static final SequenceStrategy hsqldbKeywordChecker = new HsqldbKeywordChecker();
    private static final SequenceStrategy mssqlKeywordChecker = new MssqlKeywordChecker();
    private static final SequenceStrategy sequenceGenerator = new SequenceGenerator();
    private static final SequenceStrategy reservedWordChecker = new ReservedWordChecker ();

    protected Project config;
    protected StudioConfig environment;
    /**
     * Used only when the HSQLDB database does not exist yet, to create it.
     */
    protected DbCreator dbCreator;

    public SchemaManager(Project config, StudioConfig environment, DbCreator dbCreator) {
        this.config = config;
        this.environment = environment;
        this.dbCreator = dbCreator;
        // Drivers are registered before any connection can be opened, so DriverManager can find
        // them by URL.
        loadDrivers();
    }

    /**
     * Only HSQLDB is required: a missing HSQLDB driver aborts construction with RuntimeException,
     * while a missing PostgreSQL, jTDS, Oracle or MySQL driver is only logged.
     */
    private void loadDrivers() {
        try {
            log.debug("Loading {}", DbType.HSQL.getDriver());
            Class.forName(DbType.HSQL.getDriver());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Can't register HSQLDB driver " + DbType.HSQL.getDriver(), e);
        }

        try {
            log.debug("Loading {}", DbType.POSTGRES.getDriver());
            Class.forName(DbType.POSTGRES.getDriver());
        } catch (ClassNotFoundException e) {
            log.warn("Can't register PostgreSQL driver {}", DbType.POSTGRES.getDriver());
        }

        try {
            log.debug("Loading {}", DbType.MSSQL.getDriver());
            Class.forName(DbType.MSSQL.getDriver());
        } catch (ClassNotFoundException e) {
            log.warn("Can't register jTDS driver {}", DbType.MSSQL.getDriver());
        }

        try {
            log.debug("Loading {}", DbType.ORACLE.getDriver());
            Class.forName(DbType.ORACLE.getDriver());
        } catch (ClassNotFoundException e) {
            log.info("There is no Oracle driver {} on CLASSPATH", DbType.ORACLE.getDriver());
        }

        try {
            log.debug("Loading {}", DbType.MYSQL.getDriver());
            Class.forName(DbType.MYSQL.getDriver());
        } catch (ClassNotFoundException e) {
            log.info("There is no MySQL driver {} on CLASSPATH", DbType.MYSQL.getDriver());
        }
    }

    @SneakyThrows
    public Pair<String, Set<String>> getPrimaryKeys(DatabaseMetaData metaData, String schemaName,
                                                    DbProperties databaseProperties, String tableName) {
        Set<String> primaryKeys = new LinkedHashSet<>();
        String pkName = "";
        try (ResultSet resultSet = metaData.getPrimaryKeys(metaData.getConnection().getCatalog(), schemaName,
                normalizeIdentifier(databaseProperties, tableName))) {
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                // Every row of one key carries the same PK_NAME, so overwriting it on each row
                // keeps that name.
                pkName = resultSet.getString("PK_NAME");
                primaryKeys.add(columnName);
            }
        }

        return new Pair<>(pkName, primaryKeys);
    }

    /**
     * Runs each part in order on one connection and one statement. The first failure stops the run
     * and is rethrown with the failing statement text put before the driver message. This method
     * does not roll back parts that already ran.
     */
    public void executeScripts(DbProperties dbProperties, String script, boolean inlineScript) throws SQLException {
        String statement = "";
        try (Connection connection = getConnection(dbProperties)) {
            Statement stmt = connection.createStatement();
            // statements are separated by '^', and also by ';' when inlineScript is set
            String[] scripts = script.split(inlineScript ? "[\\" + "^;]\\n?" : "[\\" + "^]\\n?");
            // Example: "create table A (x int)^\ninsert into A values (1)^" splits into two
            // statements; each '^' is removed with its newline, and split drops the trailing empty
            // part.
            for (String scriptPart : scripts) {
                // matches() must fit the whole part, so only a part that is just one comment line
                // ending in a newline is skipped; a comment followed by SQL in the same part still
                // goes to the driver.
                if (!scriptPart.matches("--[^\\n]*?\\n")) {
                    statement = scriptPart;
                    stmt.execute(scriptPart);
                }
            }
        } catch (SQLException e) {
            String message = ">> The statement is executed: " + statement + "\n" + e.getMessage();
            throw new SQLException(message, e);
        }
    }

    public Connection getMainConnection() {
        return getConnection(config.getMainDbProperties());
    }

    /**
     * Rejects null properties, then refuses in standard mode with IllegalStateException, and wraps
     * a connection SQLException in RuntimeException, so callers get only unchecked failures. The
     * caller owns the returned connection and must close it.
     */
    public Connection getConnection(DbProperties dbProperties) {
        Checks.checkNotNull(dbProperties, "data base properties is null");
        if (environment.isStandardModeActive()) {
            throw new IllegalStateException("Tried to get jdbc connection in readonly mode");
        }
        try {
            return openConnection(dbProperties);
        } catch (SQLException e) {
            throw new RuntimeException("Cannot establish db connection", e);
        }
    }

    /**
     * Returns the file names of scripts recorded in the changelog table, or an empty list if that
     * table does not exist in the project schema yet. Only the text after the last '/' is kept, so
     * 'a/x.sql' and 'b/x.sql' both become 'x.sql' and count once.
     */
    public Collection<String> getExecutedScriptNames() {
        try (Connection connection = getMainConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet resultSet = metaData.getTables(null, getSchemaName(config),
                    getChangelogTableName(config), new String[]{"TABLE"})) {
                // The table probe runs first because selecting from a missing table would throw
                // and be reported as a failure instead of as no scripts executed.
                if (!resultSet.next()) {
                    return Collections.emptyList();
                }
            }

            Set<String> scriptNames = new HashSet<>();

            try (ResultSet rsScripts = connection.createStatement()
                    .executeQuery("select SCRIPT_NAME from " + CHANGELOG_TABLE)) {
                while (rsScripts.next()) {
                    String scriptPath = rsScripts.getString(1);
                    // A path without '/' gives lastIndexOf -1, so substring(0) keeps the whole
                    // value.
                    scriptNames.add(scriptPath.substring(scriptPath.lastIndexOf('/') + 1));
                }
            }

            return scriptNames;
        } catch (SQLException e) {
            throw new RuntimeException("Cannot fetch database updates scripts names", e);
        }
    }

    /**
     * Lists plain tables (type TABLE, so no views) in the given schema, or in the project schema
     * when the argument is null. Names are lower-cased so callers can compare them in one case.
     * For MySQL the project schema is null, which JDBC treats as not narrowing the search by
     * schema.
     */
    @SneakyThrows
    public Set<String> getTableNames(@Nullable String schemaName) {
        Set<String> tableSet = new HashSet<>();

        try (Connection connection = getMainConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet tableNames = metaData.getTables(null, schemaName == null ? getSchemaName(config) : schemaName,
                    "%", new String[]{"TABLE"})) {
                while (tableNames.next()) {
                    // Column 3 of a getTables row is TABLE_NAME.
                    tableSet.add(tableNames.getString(3).toLowerCase());
                }
            }
        }

        return tableSet;
    }

    /**
     * Unreachable means not ready. When VersionUtils.isPlatformAboveSix0 holds for the project
     * group, reachability alone is enough; otherwise the component tables are checked too.
     * isDatabaseAvailable may create an HSQLDB database as a side effect.
     */
    public boolean isDatabaseReady() throws DatabaseException {
        boolean databaseAvailable = isDatabaseAvailable();
        if (!databaseAvailable)
            return false;

        if (VersionUtils.isPlatformAboveSix0(config.getBaseProjectsGroup()))
            return true;

        return checkAppComponentTables();
    }

    /**
     * When isPlatformAboveFive3 holds, only the first CubaProject among the base projects is
     * checked, and having none is an IllegalStateException; otherwise every base project is
     * checked.
     */
    public boolean checkAppComponentTables() {
        List<BaseProject> appComponents = new ArrayList<>();

        if (VersionUtils.isPlatformAboveFive3(config.getBaseProjectsGroup())) {
            BaseProject cubaBaseProject = null;
            for (BaseProject applicationComponent : config.getAllBaseProjects()) {
                if (applicationComponent instanceof CubaProject) {
                    cubaBaseProject = applicationComponent;
                    break;
                }
            }

            if (cubaBaseProject == null) {
                throw new IllegalStateException("Cannot find application component of class " + CubaProject.class.getName());
            }

            appComponents.add(cubaBaseProject);
        } else {
            appComponents = config.getAllBaseProjects();
        }

        return checkRequiredTables(appComponents);
    }

    /**
     * Stops at the first missing table, logs it and returns false. Table names from getTableNames
     * are lower case and contains compares exactly, so a required name must already be lower case
     * to match; 'ABC' would not match a table stored as 'abc'.
     */
    public boolean checkRequiredTables(List<BaseProject> components) {
        Set<String> tables = getTableNames(getSchemaName(config));
        for (BaseProject component : components) {
            for (String requiredTable : component.getRequiredTables()) {
                if (!tables.contains(requiredTable)){
                    log.info("Table " + requiredTable.toUpperCase() + " required for '" + component + "' application component is not found");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Unlike checkRequiredTables, this lower-cases each entity table before the lookup, skips
     * entities with a blank table name and returns false without logging.
     */
    public boolean checkEntityTables(List<? extends BaseProject> components) {
        Set<String> tables = getTableNames(getSchemaName(config));
        for (BaseProject component : components) {
            for (NamedItem entity : component.getEntities()) {
                String table = entity.getTable();
                if (StringUtils.isNotBlank(table) && !tables.contains(table.toLowerCase())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Opens the main database only as a probe and sorts any failure by database type. For HSQLDB a
     * missing database is created and connected to again. For the others, the SQL state and error
     * code listed for that type give false, and any other error is thrown.
     */
    public boolean isDatabaseAvailable() throws DatabaseException {
        DbProperties mainDbProperties = config.getMainDbProperties();
        try (Connection conn = openConnection(mainDbProperties)) {
            return true;
        } catch (SQLException e) {
            switch (config.getMainDbProperties().getType()) {
                // In every case both branches return or throw, so no case falls into the next; a
                // new case must keep that.
                case HSQL:
                    // the HSQLDB database does not exist yet: create it and connect again
                    if ("08001".equals(e.getSQLState()) || "General error: database alias does not exist".equals(e.getMessage())) {
                        dbCreator.createDatabase(mainDbProperties);

                        // A second failure is not retried and surfaces as DatabaseAccessException.
                        try (Connection openConnection = openConnection(mainDbProperties)) {
                            return true;
                        } catch (SQLException ex) {
                            throw new DatabaseAccessException(ex);
                        }
                    } else
                        throw new DatabaseAccessException(e);
                case POSTGRES:
                    if ("3D000".equals(e.getSQLState())) {
                        return false;
                    } else
                        throw new DatabaseException(e);
                case MSSQL:
                case MSSQL_2012:
                    if ("3D000".equals(e.getSQLState()) || e.getErrorCode() == 4060) {
                        return false;
                    } else
                        throw new DatabaseException(e);
                case ORACLE:
                    // Oracle and MySQL need both the state and the code to match; MSSQL accepts
                    // either one.
                    if ("72000".equals(e.getSQLState()) && e.getErrorCode() == 1017) {
                        return false;
                    } else
                        throw new DatabaseException(e);
                case MYSQL:
                    // 42000 alone also covers access and syntax errors, so the code must match too.
                    if ("42000".equals(e.getSQLState()) && e.getErrorCode() == 1049) {
                        return false;
                    }
                    else
                        throw new DatabaseException(e);
                default:
                    throw new UnsupportedOperationException("Unsupported database");
            }
        }
    }

    /**
     * User and password must be non-null, because Properties.setProperty rejects null values.
     */
    @SneakyThrows
    private Connection openConnection(DbProperties dbProperties) throws SQLException {
        log.debug("Opening connection to DB: url={}, user={}", dbProperties.getUrl(),
                dbProperties.getUser());
        Properties connectionProperties = new Properties();
        connectionProperties.setProperty("user", dbProperties.getUser());
        connectionProperties.setProperty("password", dbProperties.getPassword());

        // The type comes from the dbProperties argument, so the options follow the database being
        // opened.
        switch (dbProperties.getType()) {
            // Only these three get loginTimeout "5" and the optional currentSchema; HSQLDB, Oracle
            // and MySQL get only user and password. This group has no break, which is harmless
            // only while it is the last one.
            case POSTGRES:
            case MSSQL:
            case MSSQL_2012:
                connectionProperties.setProperty("loginTimeout", "5");
                String currentSchema = dbProperties.getProperty("currentSchema");
                // A blank currentSchema is not passed on, so the driver's own default applies.
                if (StringUtils.isNotBlank(currentSchema)) {
                    connectionProperties.setProperty("currentSchema", currentSchema);
                }
        }

        return DriverManager.getConnection(dbProperties.getUrl(), connectionProperties);
    }

    /**
     * Null for MySQL; see getDbSchemaName.
     */
    @Nullable
    public static String getSchemaName(Project config) {
        return getDbSchemaName(config.getMainDbProperties());
    }

    /**
     * Gives the schema used to filter JDBC metadata. PostgreSQL and SQL Server use a fixed default
     * unless the currentSchema property is non-blank. Oracle uses the upper-cased user, so user
     * 'studio' gives 'STUDIO'. MySQL gives null, which leaves lookups unfiltered by schema.
     */
    @Nullable
    public static String getDbSchemaName(DbProperties databaseProperties) {
        String currentSchema = databaseProperties.getProperty("currentSchema");
        switch (databaseProperties.getType()) {
            case HSQL:
                return "PUBLIC";
            case POSTGRES:
                return StringUtils.isNotBlank(currentSchema) ? currentSchema : "public";
            case MSSQL:
            case MSSQL_2012:
                return StringUtils.isNotBlank(currentSchema) ? currentSchema : "DBO";
            case ORACLE:
                return databaseProperties.getUser().toUpperCase();
            case MYSQL:
                return null;
            default:
                throw new UnsupportedOperationException("Unsupported database");
        }
    }

    public static String normalizeAppIdentifier(Project config, String identifier) {
        return normalizeIdentifier(config.getMainDbProperties(), identifier);
    }

    /**
     * Upper-cases for HSQLDB and Oracle, lower-cases for PostgreSQL and leaves other names
     * unchanged; 'sys_db_changelog' becomes 'SYS_DB_CHANGELOG' on Oracle. A null name becomes ""
     * for the three converted types but stays null for SQL Server and MySQL.
     */
    public static String normalizeIdentifier(DbProperties dbProperties, String name) {
        switch (dbProperties.getType()) {
            case HSQL:
            case ORACLE:
                return Strings.nullToEmpty(name).toUpperCase();
            case POSTGRES:
                return Strings.nullToEmpty(name).toLowerCase();
            case MSSQL:
            case MSSQL_2012:
            case MYSQL:
                return name;
            default:
                throw new UnsupportedOperationException("Unsupported database");
        }
    }

    /**
     * A keyword listed in the project's freeDbmsKeywords setting, compared ignoring case, is never
     * reserved. Otherwise it is reserved if any of the five shared checkers says so. A null
     * project skips that override.
     */
    public static boolean isReservedKeyword(String keyword, @Nullable Project appConfiguration) {

        if (appConfiguration != null) {
            for (String freeDbmsKeyword : appConfiguration.getSettingValues("freeDbmsKeywords")) {
                if (freeDbmsKeyword.equalsIgnoreCase(keyword))
                    return false;
            }
        }

        return postgresKeywordChecker.isReserved(keyword) ||
                hsqldbKeywordChecker.isReserved(keyword) ||
                mssqlKeywordChecker.isReserved(keyword) ||
                sequenceGenerator.isReserved(keyword) ||
                reservedWordChecker.isReserved(keyword);
    }

    /**
     * For example, 'sys_db_changelog' on PostgreSQL, 'SYS_DB_CHANGELOG' on HSQLDB and Oracle, and
     * the constant unchanged on SQL Server and MySQL.
     */
    public static String getChangelogTableName(Project appConfiguration) {
        return normalizeAppIdentifier(appConfiguration, CHANGELOG_TABLE);
    }
}
