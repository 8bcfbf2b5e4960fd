/*
 * Gives the project JDBC access to its databases. It loads drivers and opens connections with
 * user, password, an optional login timeout and an optional current schema. It runs
 * separator-split scripts and reads metadata: tables, primary keys and the names of applied update
 * scripts. getConnection loads the driver, failing if it is missing, before openConnection;
 * executeScript, getAppliedUpdates and getTablesInLowerCase use it, while dbExists calls
 * openConnection directly and may start an HSQL server and retry. Identifier case conversion and
 * reserved-keyword checks are static helpers driven by the database type and the built-in
 * dialects.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.exceptions.DbmsConnectionException;
import com.telsaria.studio.backend.exceptions.HsqlConnectionException;
import com.telsaria.studio.backend.model.CustomDbType;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.Preconditions;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbManager {

    /**
     * Changelog table name. getAppliedUpdates queries it as written, but looks it up in metadata
     * only after getUpdateScriptsTableName converts its case.
     */
    private static final String DB_UPDATES_TABLE = "SYS_DB_CHANGELOG";

    private Logger log = Logger.getInstance(getClass());

    /**
     * Shared dialect instances. isReservedKeyword consults all five whatever the project's own
     * database type is.
     */
    private static final DbDialect hsqlDialect = new HsqlDbDialect();
    private static final DbDialect postgresDialect = new PostgresDbDialect();
    private static final DbDialect mssqlDialect = new MssqlDbDialect();
    private static final DbDialect oracleDialect = new OracleDbDialect();
    private static final DbDialect mysqlDialect = new MysqlDbDialect();

    protected StudioProject project;
    protected HsqlControl hsqlControl;

    public DbManager(StudioProject project, HsqlControl hsqlControl) {
        this.project = project;
        this.hsqlControl = hsqlControl;
    }

    public static DbManager getInstance(Project project) {
        return ServiceManager.getService(project, DbManager.class);
    }

    /**
     * Only the HSQL driver is required: a missing HSQL driver class throws, and any other missing
     * driver is just logged at info level.
     */
    public void loadDrivers(CustomDbLoader customDbLoader) {
        for (DbType type : customDbLoader.allTypes(true, false)) {
            DbProperties ds = DbProperties.create(project, type);
            boolean hsql = type == DbType.HSQL;
            loadDriver(ds, hsql);
        }
    }

    /**
     * The fail flag chooses between aborting with a RuntimeException and logging when the driver
     * class cannot be loaded.
     */
    private void loadDriver(DbProperties ds, boolean fail) {
        try {
            log.debug("Loading {}", ds.getDriver());
            Class.forName(ds.getDriver());
        } catch (ClassNotFoundException e) {
            String msg = "JDBC driver not found: " + ds.getDriver();
            if (fail) {
                throw new RuntimeException(msg, e);
            } else {
                log.info(msg);
            }
        }
    }

    /**
     * Collects the entity table's primary-key column names in the order the driver returns them.
     * The key name comes from the last row read, and a table with no key yields an empty name and
     * an empty set. The table name is case-converted first so it matches how the database stores
     * it. SQLException escapes unchecked through SneakyThrows.
     */
    @SneakyThrows
    public Pair<String, Set<String>> getPrimaryKeys(DatabaseMetaData md, String schema, DbProperties ds, Entity entity) {
        Set<String> names = new LinkedHashSet<>();
        String pkName = "";
        try (ResultSet rsPk = md.getPrimaryKeys(md.getConnection().getCatalog(), schema,
                convertDbIdentifierCase(ds, entity))) {
            while (rsPk.next()) {
                String colName = rsPk.getString("COLUMN_NAME");
                pkName = rsPk.getString("PK_NAME");
                names.add(colName);
            }
        }
        return new Pair<>(pkName, names);
    }

    @SneakyThrows
    public void executeScript(DbProperties dbProperties, String script, boolean quote) {
        // A blank script returns before any connection is opened.
        if (StringUtils.isBlank(script)) {
            return;
        }
        script = script.trim();
        String stmt = "";
        try {
            try (Connection connection = getConnection(dbProperties);
                 Statement statement = connection.createStatement()) {
                // statements are separated by '^' (and also by ';' when the flag is set); comment-only parts are skipped
                for (String sql : script.split(quote ? "[\\^;]\\n?" : "[\\^]\\n?")) {
                    // Skips a piece that is only one comment line. "-- note\n" is skipped, but "--
                    // note\nCREATE TABLE T" does not match the whole pattern and runs as one
                    // statement. The split also consumes one newline after each separator, so
                    // "A^\nB" gives "A" and "B".
                    if (!sql.matches("--[^\\n]*?\\n?$")) {
                        // Remembers the statement being run so a failure message can name it.
                        stmt = sql;
                        statement.execute(sql);
                    }
                }
            }
        } catch (SQLException e) {
            // Wraps the error with the failing statement's text. Nothing here rolls back
            // statements that ran before it.
            String message = ">> The statement is executed: " + stmt + "\n" + e.getMessage();
            SQLException newException = new SQLException(message, e);

            throw newException;
        }
    }

    /**
     * Uses the main database settings; the caller owns the returned connection and must close it.
     */
    public Connection getConnection() {
        return getConnection(project.getMainDbProperties());
    }

    public Connection getConnection(DbProperties dbProperties) {
        // Rejects null settings before any driver loading or connection attempt.
        Preconditions.checkNotNullArgument(dbProperties, "data base properties is null");
        loadDriver(dbProperties, true);
        return openConnection(dbProperties);
    }

    /**
     * Returns an empty list when the changelog table is absent in the default schema, so a fresh
     * database does not fail the query. Each stored name is cut to the part after its last '/', so
     * "db/update/01-x.sql" becomes "01-x.sql"; equal file names from different directories
     * collapse into one entry.
     */
    public Collection<String> getAppliedUpdates() {
        try (Connection connection = getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet rs = metaData.getTables(connection.getCatalog(), getDefaultSchema(project),
                    getUpdateScriptsTableName(project), new String[]{"TABLE"})) {
                if (!rs.next()) {
                    return Collections.emptyList();
                }
            }

            Set<String> appliedUpdates = new HashSet<>();
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("select SCRIPT_NAME from " + DB_UPDATES_TABLE)) {
                while (rs.next()) {
                    final String scriptName = rs.getString(1);
                    final int start = scriptName.lastIndexOf('/');
                    appliedUpdates.add(scriptName.substring(start + 1));
                }
            }
            return appliedUpdates;
        } catch (SQLException e) {
            // Every SQL failure, from connecting through reading rows, is turned into an unchecked
            // exception.
            throw new RuntimeException("Cannot fetch database updates scripts names", e);
        }
    }

    @SneakyThrows
    public Set<String> getTablesInLowerCase(@Nullable String schema) {
        Set<String> names = new HashSet<>();
        try (Connection connection = getConnection()) {
            DatabaseMetaData md = connection.getMetaData();
            try (ResultSet rs = md.getTables(connection.getCatalog(),
                    schema == null ? getDefaultSchema(project) : schema, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    // Column 3 of the JDBC getTables result is TABLE_NAME.
                    names.add(rs.getString(3).toLowerCase());
                }
            }
        }
        return names;
    }

    /**
     * Picks the first base project whose artifact group is "com.telsaria.cuba" and checks only its
     * required tables. It throws if no such component exists.
     */
    public boolean requiredTablesExist() {
        BaseProject projectCuba = null;
        final List<BaseProject> projects = project.allBaseProjects();
        for (BaseProject baseProject : projects) {
            if ("com.telsaria.cuba".equals(baseProject.getArtifactGroup())) {
                projectCuba = baseProject;
                break;
            }
        }
        if (projectCuba == null) {
            throw new IllegalStateException("Cannot find application component 'com.telsaria.cuba'");
        }
        return requiredTablesExist(Collections.singletonList(projectCuba));
    }

    /**
     * Required names are compared unchanged against the lowercased set, so they only match when
     * given in lower case. The check stops and logs at the first missing table.
     */
    public boolean requiredTablesExist(List<BaseProject> subProjects) {
        Set<String> tableNames = getTablesInLowerCase(getDefaultSchema(project));

        for (BaseProject subProject : subProjects) {
            for (String tableName : subProject.getRequiredTables()) {
                if (!tableNames.contains(tableName)) {
                    String msg = "Table " + tableName.toUpperCase() + " required for '" + subProject
                            + "' application component is not found";
                    log.info(msg);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks the tables of each project's "_MAIN_" entities. Entities without a table are skipped,
     * names are lowercased before lookup, and the first missing one returns false without logging.
     */
    public boolean baseProjectsTablesExist(List<? extends BaseProject> subProjects) {
        Set<String> tableNames = getTablesInLowerCase(getDefaultSchema(project));

        for (BaseProject subProject : subProjects) {
            for (BaseEntity mainEntity : subProject.getEntitiesOf("_MAIN_")) {
                final String table = mainEntity.getClearTable();
                if (StringUtils.isBlank(table)) {
                    continue;
                }
                if (!tableNames.contains(table.toLowerCase())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Connects without loading the driver and maps failures by database type. For HSQL, state
     * 08001 or the alias-missing message starts the server and retries once; other HSQL errors
     * throw. For other types, a recognised missing-database error returns false, and Redshift
     * state HY000 with code 500150 gets a security-group hint. Everything else becomes a
     * DbmsConnectionException.
     */
    public boolean dbExists() throws DbmsConnectionException {
        DbProperties dbProperties = project.getMainDbProperties();
        try (Connection ignored = openConnection(dbProperties)) {
            return true;
        } catch (SQLException e) {
            final DbType type = project.getMainDbProperties().getType();
            if (type == DbType.UNKNOWN) {
                throw new UnsupportedOperationException("Unsupported database");
            }
            if (type == DbType.HSQL) {
                if ("08001".equals(e.getSQLState()) ||
                        "General error: database alias does not exist".equals(e.getMessage())) {
                    hsqlControl.startServer(dbProperties);
                    try (Connection ignored = openConnection(dbProperties)) {
                        return true;
                    } catch (SQLException e1) {
                        throw new HsqlConnectionException(e1);
                    }
                } else {
                    throw new HsqlConnectionException(e);
                }
            } else if (type.isNonexistentDatabaseException(e)) {
                return false;
            } else if (type == DbType.REDSHIFT) {
                String redshiftCreateError = "HY000";
                if (redshiftCreateError.equals(e.getSQLState()) && e.getErrorCode() == 500150) {
                    throw new DbmsConnectionException(e.getMessage() + ". This can be caused by not having the proper security groups configuration in redshift", e);
                }
            }
            throw new DbmsConnectionException(e);
        }
    }

    /**
     * Builds the driver properties. loginTimeout is set only when the type's timeout is positive,
     * and currentSchema is passed on only when that connection parameter is non-blank.
     * SneakyThrows lets the connect SQLException reach the catch in dbExists.
     */
    @SneakyThrows
    private Connection openConnection(DbProperties dbProperties) {
        log.debug("Opening connection to DB: url={}, user={}", dbProperties.getUrl(), dbProperties.getUser());

        Properties p = new Properties();
        p.setProperty("user", dbProperties.getUser());
        p.setProperty("password", dbProperties.getPassword());
        int timeout = dbProperties.getType().getLoginTimeout();
        if (timeout > 0) {
            p.setProperty("loginTimeout", String.valueOf(timeout));
        }
        String schema = dbProperties.getConnectionParam("currentSchema");
        if (StringUtils.isNotBlank(schema)) {
            p.setProperty("currentSchema", schema);
        }

        return DriverManager.getConnection(dbProperties.getUrl(), p);
    }

    @Nullable
    public static String getDefaultSchema(StudioProject project) {
        return getDefaultSchema(project.getMainDbProperties());
    }

    @Nullable
    public static String getDefaultSchema(DbProperties dbProperties) {
        // The database type decides the schema, and the result may be null.
        return dbProperties.getType().getSchema(dbProperties);
    }

    public static String convertDbIdentifierCase(DbProperties dbProperties, EntityAttribute attribute) {
        return convertDbIdentifierCase(dbProperties, attribute.getColumn());
    }

    public static String convertDbIdentifierCase(DbProperties dbProperties, Entity entity) {
        return convertDbIdentifierCase(dbProperties, entity.getTable());
    }

    /**
     * An identifier whose escape quotes trimEscapeQuotes removes is returned unquoted with its
     * case kept. Any other identifier is converted to the database type's case. An UNKNOWN type
     * throws before either path.
     */
    public static String convertDbIdentifierCase(@NotNull DbProperties dbProperties, @NotNull String identifier) {
        DbType type = dbProperties.getType();
        if (type == DbType.UNKNOWN) {
            throw new UnsupportedOperationException("Unsupported database");
        }
        String trimmed = DbIdentifierHelper.trimEscapeQuotes(identifier, true);
        if (!identifier.equals(trimmed)) {
            return trimmed;
        }

        return type.convertDbIdentifierCase(identifier);
    }

    /**
     * True when any built-in dialect reserves the word. Otherwise it checks the dialects of the
     * project's stores that use a custom type with a DDL generator. A null project means only
     * built-in dialects are checked.
     */
    public static boolean isReservedKeyword(String identifier, @Nullable StudioProject project) {
        if (hsqlDialect.isReservedKeyword(identifier)
                || postgresDialect.isReservedKeyword(identifier)
                || mssqlDialect.isReservedKeyword(identifier)
                || oracleDialect.isReservedKeyword(identifier)
                || mysqlDialect.isReservedKeyword(identifier)) {
            return true;
        }
        return project != null && RdbmsStore.getAllRdbms(project).stream().anyMatch(store -> {
            DbType type = store.getDbProperties().getType();
            if (!(type instanceof CustomDbType)) {
                return false;
            }
            DdlGenerator gen = ((CustomDbType) type).getDdlGenerator();
            return gen != null && gen.getDbDialect().isReservedKeyword(identifier);
        });
    }

    /**
     * The changelog name in the main database's identifier case, as needed for metadata lookups.
     */
    public static String getUpdateScriptsTableName(StudioProject project) {
        return convertDbIdentifierCase(project.getMainDbProperties(), DB_UPDATES_TABLE);
    }
}
