/*
 * Opens JDBC connections to a project's databases and reads schema facts from them: primary keys,
 * table and view names, and the update scripts recorded in a changelog table. Methods without
 * explicit properties use the project's main database properties, and getConnection refuses to
 * connect in read-only mode, while isDbAvailable calls createConnection directly. isUpdateRequired
 * chains an availability check, a version check and a check that the main component's tables
 * exist. Static helpers format names for the database type and test words against several
 * dialects' keyword lists plus those of container data stores.
 */
package com.telsaria.studio.backend.editor.ddl;

import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.Credentials;
import com.telsaria.studio.common.Settings;
import com.telsaria.studio.common.exception.ConnectionException;
import com.telsaria.studio.common.exception.DatabaseException;
import com.telsaria.studio.common.model.ContainerDbType;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.module.AppModule;
import com.telsaria.studio.common.model.module.BaseProjectEntity;
import com.telsaria.studio.common.model.module.CubaProject;
import com.telsaria.studio.backend.project.VersionUtils;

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

/**
 * Common logic for fetching various DB metadata
 */
public class DbSchemaManager {

    /**
     * Metadata lookups use this name after formatName, but the SELECT in getAppliedScriptNames
     * uses it exactly as written.
     */
    private static final String CHANGELOG_TABLE = "SYS_DB_CHANGELOG";
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Static dialect instances shared by all callers; isReservedWord reports a word as reserved if
     * any one of these five knows it.
     */
    private static final DbDialect ansiKeywords = new DefaultDbDialect();
    private static final DbDialect postgresKeywords = new PostgresDialect();
    private static final DbDialect mssqlKeywords = new MssqlDialect();
    private static final DbDialect oracleKeywords = new OracleDialect();
    private static final DbDialect hsqlKeywords = new MysqlDialect();

    protected Project project;
    /**
     * Only its read-only flag is consulted, by getConnection.
     */
    protected Settings studioContext;
    protected DbTool dbTool;

    public DbSchemaManager(Project project, Settings studioContext, DbTool dbTool) {
        this.project = project;
        this.studioContext = studioContext;
        this.dbTool = dbTool;
    }

    /**
     * Each listed type gets its driver class loaded; a missing driver is fatal only for HSQL, and
     * other types just log it and continue.
     */
    public void loadDrivers(CustomDbRegistry customDbRegistry) {
        for (DbType dbType : customDbRegistry.listDbTypes(true, false)) {
            loadDriver(DbProperties.create(this.project, dbType), dbType == DbType.HSQL);
        }
    }

    private void loadDriver(DbProperties dbProperties, boolean throwException) {
        try {
            log.debug("Loading {}", dbProperties.getDriver());
            // Loading the class lets the driver register itself with DriverManager, so
            // createConnection can later find it by URL.
            Class.forName(dbProperties.getDriver());
        } catch (ClassNotFoundException e) {
            String message = "JDBC driver not found: " + dbProperties.getDriver();
            if (throwException)
                throw new RuntimeException(message, e);
            else {
                log.info(message);
            }
        }
    }

    @SneakyThrows
    public Credentials<String, Set<String>> readPrimaryKey(DatabaseMetaData metaData, String schemaName, DbProperties dbProperties,
                                                      String table) {
        // LinkedHashSet keeps key columns in result-set order; pkName ends as the last row's
        // PK_NAME and stays "" for a table with no primary key. Rows (ID, PK_USER) and (TENANT,
        // PK_USER) give ("PK_USER", [ID, TENANT]).
        Set<String> colls = new LinkedHashSet<>();
        String pkName = "";
        // The catalog is the connection's current one, and the table name is passed through
        // formatName for the database type.
        try (ResultSet rs = metaData.getPrimaryKeys(
                metaData.getConnection().getCatalog(),
                schemaName,
                formatName(dbProperties, table)
        )) {
            while (rs.next()) {
                String colName = rs.getString("COLUMN_NAME");
                pkName = rs.getString("PK_NAME");
                colls.add(colName);
            }
        }
        return new Credentials<String, Set<String>>(pkName, colls);
    }

    @SneakyThrows
    public void executeScript(DbProperties dbProperties, String script, boolean autocommit) {
        // A null or blank script does nothing and opens no connection.
        if (StringUtils.isBlank(script))
            return;

        script = script.trim();

        // With autocommit, statements split on ^ or ;, otherwise only on ^, each optionally
        // followed by a newline. "a;\nb^c" gives [a, b, c] with autocommit and ["a;\nb", c]
        // without. The flag chooses only the separator; the connection's own autocommit setting is
        // not changed here.
        String commandSplitRegex = autocommit ? "[\\^;]\\n?" : "[\\^]\\n?";

        // matches needs the whole piece to fit, so only pieces that are exactly one "--" comment
        // line ending in a newline are skipped.
        String redundantSemicolonsRegex = "--[^\\n]*?\\n";

        String lastStatement = "";

        try (Connection conn = getConnection(dbProperties)) {
            Statement stmt = conn.createStatement();
            for (String statement : script.split(commandSplitRegex)) {
                if (statement.matches(redundantSemicolonsRegex))
                    continue;
                // Set before execute so that, on failure, the error message names the statement
                // that failed.
                lastStatement = statement;
                stmt.execute(statement);
            }
        } catch (SQLException e) {
            String message = ">> The statement is executed: " + lastStatement + "\n" + e.getMessage();
            // The original SQLException is kept as the cause; @SneakyThrows lets this checked
            // exception leave without a throws clause.
            throw new SQLException(message, e);
        }
    }

    public Connection getConnection() {
        // Uses the project's main database properties.
        return getConnection(project.getMainDbProperties());
    }

    public Connection getConnection(DbProperties dbProperties) {
        Assert.notNull(dbProperties, "data base properties is null");
        // Read-only mode fails before any connection attempt; connection errors are rewrapped as
        // unchecked RuntimeException.
        if (studioContext.isReadOnly()) {
            throw new IllegalStateException("Tried to get JDBC connection in readonly mode");
        } else {
            try {
                return createConnection(dbProperties);
            } catch (SQLException e) {
                throw new RuntimeException("Cannot establish db connection", e);
            }
        }
    }

    public Collection<String> getAppliedScriptNames() {
        try (Connection connection = getConnection()) {
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            // Checks in the default schema that the changelog table exists, so a fresh database
            // yields an empty list rather than a query error.
            try (ResultSet resultSet = databaseMetaData.getTables(
                    null, getDefaultSchema(project), getChangelogTableName(project), new String[]{"TABLE"})) {
                if (!resultSet.next()) {
                    return Collections.emptyList();
                }
            }
            Set<String> names = new HashSet<>();
            Statement statement = connection.createStatement();
            try (ResultSet resultSet = statement.executeQuery("select SCRIPT_NAME from " + CHANGELOG_TABLE)) {
                while (resultSet.next()) {
                    String scriptName = resultSet.getString(1);
                    // Keeps only the part after the last '/', so "db/update/010-init.sql" becomes
                    // "010-init.sql"; a name with no slash is kept whole, and equal file names
                    // from different directories collapse into one entry.
                    names.add(scriptName.substring(scriptName.lastIndexOf('/') + 1));
                }
            }
            return names;
        } catch (SQLException e) {
            throw new RuntimeException("Cannot fetch database updates scripts names", e);
        }
    }

    @SneakyThrows
    public Set<String> getTableNames(@Nullable String schema) {
        Set<String> tableNames = new HashSet<>();
        try (Connection connection = getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet rs = metaData.getTables(
                    null, schema == null ? getDefaultSchema(project) : schema, "%", new String[]{"TABLE"}
            )) {
                while (rs.next()) {
                    // Column 3 of a JDBC getTables result is TABLE_NAME.
                    tableNames.add(rs.getString(3).toLowerCase());
                }
            }
        }
        return tableNames;
    }

    /**
     * Returns lowercased names of views and materialized views in the project's default schema.
     */
    public Set<String> getViewNames() throws SQLException {
        Set<String> tableNames = new HashSet<>();
        String defaultSchema = getDefaultSchema(project);
        try (Connection connection = getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet rs = metaData.getTables(
                    null, (defaultSchema == null ? getDefaultSchema(project) : defaultSchema), "%",
                    new String[]{"VIEW", "MATERIALIZED VIEW"}
            )) {
                while (rs.next()) {
                    tableNames.add(rs.getString(3).toLowerCase());
                }
            }
        }
        return tableNames;
    }

    public boolean isUpdateRequired() throws DatabaseException {
        // An unreachable or missing database means no update is reported; isDbAvailable may throw
        // for other failures.
        if (!isDbAvailable()) {
            return false;
        }

        // When VersionUtils.isAfter60Snapshot is true for the base projects group, an update is
        // always reported without checking tables.
        if (VersionUtils.isAfter60Snapshot(project.getBaseProjectsGroup())) {
            return true;
        }

        return isMainComponentReady();
    }

    public boolean isMainComponentReady() {
        AppModule mainModule = null;
        // The first component that is a CubaProject is taken as the main one; only its required
        // tables are checked.
        for (AppModule appModule : project.getAppComponents()) {
            if (appModule instanceof CubaProject) {
                mainModule = appModule;
                break;
            }
        }

        if (mainModule == null) {
            throw new IllegalStateException("Cannot find application component of class " + CubaProject.class.getName());
        }

        List<AppModule> mainComponentList = new ArrayList<>();
        mainComponentList.add(mainModule);

        return checkRequiredTables(mainComponentList);
    }

    public boolean checkRequiredTables(List<AppModule> appComponents) {
        // Required table names are compared as given against the lowercased set, so they match
        // only when supplied in lower case. The first missing table is logged and ends the check;
        // an empty list returns true.
        Set<String> tableNames = getTableNames(getDefaultSchema(project));

        for (AppModule component : appComponents) {
            for (String table : component.getRequiredTables()) {
                if (!tableNames.contains(table)) {
                    log.info("Table " + table.toUpperCase() + " required for '" + component + "' application component is not found");
                    return false;
                }
            }
        }

        return true;
    }

    public boolean hasRequiredTables(List<? extends AppModule> appComponents) {
        Set<String> tableNames = getTableNames(getDefaultSchema(project));
        for (AppModule component : appComponents) {
            // Only entities of the "_MAIN_" data store are checked, entities without a table are
            // skipped, and names are lowercased before the lookup.
            for (BaseProjectEntity entity : component.getEntitiesByDataStore("_MAIN_")) {
                String table = entity.getTable();
                if (StringUtils.isBlank(table))
                    continue;
                if (!tableNames.contains(table.toLowerCase()))
                    return false;
            }
        }

        return true;
    }

    public boolean isDbAvailable() throws DatabaseException {
        DbProperties connectionParams = project.getMainDbProperties();
        // Connects through createConnection, not getConnection, so this works even in read-only
        // mode.
        try (Connection connection = createConnection(connectionParams)) {
            return true;
        } catch (SQLException e) {
            DbType dbType = project.getMainDbProperties().getType();

            if (dbType == DbType.UNSUPPORTED) {
                throw new UnsupportedOperationException("Unsupported database");
            }

            // For HSQL, SQLState 08001 or the missing-alias message means the database does not
            // exist yet: it is created through dbTool and one more connection is tried. Any other
            // HSQL failure becomes a ConnectionException.
            if (dbType == DbType.HSQL) {
                if ("08001".equals(e.getSQLState()) || "General error: database alias does not exist".equals(e.getMessage())) {
                    this.dbTool.createDatabase(connectionParams);

                    try (Connection connection = createConnection(connectionParams)) {
                        return true;
                    } catch (SQLException ex) {
                        throw new ConnectionException(ex);
                    }
                } else {
                    throw new ConnectionException(e);
                }
            }

            // For other types, the type's own missing-database test turns the failure into false;
            // anything else is a DatabaseException.
            if (dbType.isMissingDatabaseError(e)) {
                return false;
            } else {
                throw new DatabaseException(e);
            }
        }
    }

    private Connection createConnection(DbProperties connectionParams) throws SQLException {
        log.debug("Opening connection to DB: url={}, user={}", connectionParams.getUrl(), connectionParams.getUser());
        Properties props = new Properties();
        props.setProperty("user", connectionParams.getUser());
        props.setProperty("password", connectionParams.getPassword());

        // The timeout comes from the main database type even when connecting with other
        // properties; zero or negative values leave the driver default.
        int timeout = project.getMainDbProperties().getType().getLoginTimeout();
        if (timeout > 0) {
            props.setProperty("loginTimeout", String.valueOf(timeout));
        }

        // The currentSchema connection parameter is forwarded as a driver property only when it is
        // not blank.
        String currentSchema = connectionParams.getConnectionParam("currentSchema");
        if (StringUtils.isNotBlank(currentSchema)) {
            props.setProperty("currentSchema", currentSchema);
        }

        return DriverManager.getConnection(connectionParams.getUrl(), props);
    }

    @Nullable
    public static String getDefaultSchema(Project project) {
        return getSchemaName(project.getMainDbProperties());
    }

    @Nullable
    public static String getSchemaName(DbProperties dbProperties) {
        // The database type decides the schema name, and it may be null.
        return dbProperties.getType().getSchemaName(dbProperties);
    }

    public static String formatName(Project project, String name) {
        return formatName(project.getMainDbProperties(), name);
    }

    public static String formatName(DbProperties dbProperties, String name) {
        DbType dbType = dbProperties.getType();

        // The UNSUPPORTED type fails here rather than producing a name.
        if (dbType == DbType.UNSUPPORTED)
            throw new UnsupportedOperationException("Unsupported database");

        return dbType.formatName(name);
    }

    public static boolean isReservedWord(String word, @Nullable Project project) {
        if (project != null) {
            // Words in the project's freeDbmsKeywords list, compared ignoring case, are never
            // treated as reserved, even if a dialect lists them.
            for (String freeWord : project.getListProperty("freeDbmsKeywords")) {
                if (freeWord.equalsIgnoreCase(word)) {
                    return false;
                }
            }
        }
        return ansiKeywords.isKeyword(word)
                || postgresKeywords.isKeyword(word)
                || mssqlKeywords.isKeyword(word)
                || oracleKeywords.isKeyword(word)
                || hsqlKeywords.isKeyword(word)
                || project != null && DataStore.getDataStores(project).stream().anyMatch(store -> {
            DbType dbType = store.getDbProperties().getType();
            if (!(dbType instanceof ContainerDbType)) {
                return false;
            }

            DdlGenerator ddlGenerator = ((ContainerDbType) dbType).getDdlGenerator();
            if (ddlGenerator == null) {
                return false;
            }

            return ddlGenerator.getDbDialect().isKeyword(word);
        });
    }

    public static String getChangelogTableName(Project project) {
        // Formatted for the main database type, which is the form used for metadata lookups such
        // as getTables.
        return formatName(project, CHANGELOG_TABLE);
    }
}
