/*
 * Wraps JDBC access for a project's relational data stores: it loads drivers, opens connections
 * with credentials and an optional login timeout and schema, runs scripts, and reads tables,
 * primary keys and applied update scripts. Most methods go through getConnection, which loads the
 * driver and retries once when DriverManager reports no suitable driver. dbExists instead calls
 * openConnection directly and interprets the failure per database type, starting an HSQL server
 * when needed. Identifier case conversion and reserved-keyword checks are static and depend only
 * on the given DbProperties or the shared dialect instances.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.StudioRegex;
import com.telsaria.studio.backend.UnsupportedDataStoreNotification;
import com.telsaria.studio.backend.dbdrivers.DbDriversManager;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.exceptions.CubaDbmsConnectionException;
import com.telsaria.studio.backend.exceptions.DbmsConnectionException;
import com.telsaria.studio.backend.exceptions.HsqlConnectionException;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.dbprop.CustomDbProperties;
import com.telsaria.studio.backend.model.dbprop.HsqlDbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.HsqlType;
import com.telsaria.studio.backend.model.dbtype.RedshiftType;
import com.telsaria.studio.backend.model.dbtype.UnknownType;
import com.telsaria.studio.backend.msg.ExceptionResourceBundle;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;
import java.net.ServerSocket;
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
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbManager {
    public static final String[] TABLE_TYPES = {"TABLE", "VIEW", "MATERIALIZED VIEW"};

    /**
     * Used unconverted in the changelog select, and converted to the store's identifier case when
     * looking the table up in metadata.
     */
    private static final String DB_UPDATES_TABLE = "SYS_DB_CHANGELOG";

    private com.intellij.openapi.diagnostic.Logger log = Logger.getInstance(getClass());
    /**
     * Shared by all instances and used here only by isReservedKeyword.
     */
    private static final DbDialect hsqlDialect = new HsqlDbDialect();
    private static final DbDialect postgresDialect = new PostgresDbDialect();
    private static final DbDialect mssqlDialect = new MssqlDbDialect();
    private static final DbDialect oracleDialect = new OracleDbDialect();
    private static final DbDialect mysqlDialect = new MysqlDbDialect();

    protected StudioProject studioProject;
    protected HsqlControl hsqlControl;

    /**
     * Resolves the project's StudioProject and HsqlControl once; callers normally obtain the
     * instance through getInstance, which returns the project-level service.
     */
    public DbManager(Project project) {
        this.studioProject = StudioProject.getInstance(project);
        this.hsqlControl = HsqlControl.getInstance(project);
    }

    public static DbManager getInstance(Project project) {
        return ServiceManager.getService(project, DbManager.class);
    }

    /**
     * Only HSQL types rethrow a missing driver, which is then posted to the project as an
     * ExceptionEvent; a failure for any other type is only logged at debug level, and the loop
     * goes on to the next type.
     */
    public void loadDrivers(CustomDbLoader customDbLoader) {
        for (DbType dbType : customDbLoader.allTypes(true, false)) {
            try {
                DbProperties properties = DbProperties.create(dbType, studioProject.getNamespace());
                loadDriver(properties, dbType instanceof HsqlType);
            } catch (ClassNotFoundException e) {
                new ExceptionEvent(this, new DbmsConnectionException(e), e.getMessage())
                        .post(studioProject.getProject());
            }
        }
    }

    /**
     * When logException is true, any failure is rethrown, otherwise it is logged at debug level
     * and swallowed. Rethrowing the caught Exception compiles because the try block can only throw
     * ClassNotFoundException or unchecked exceptions.
     */
    private void loadDriver(DbProperties dsProps, boolean logException) throws ClassNotFoundException {
        try {
            log.debug("Loading ", dsProps.getDriver());
            DbDriversManager.getInstance().loadDriver(dsProps.getDriver(), dsProps instanceof CustomDbProperties);
        } catch (Exception e) {
            String errorMessage = "JDBC driver not found: " + dsProps.getDriver();
            if (logException) {
                throw e;
            } else {
                log.debug(errorMessage);
            }
        }
    }

    /**
     * Returns the key's PK_NAME and its column names in the order the driver returns them. PK_NAME
     * is taken from the last row, and with no rows the result is an empty name and an empty set.
     * SneakyThrows lets SQLException escape unchecked.
     */
    @SneakyThrows
    public Pair<String, Set<String>> getPrimaryKeys(DatabaseMetaData metadata, String schema,
                                                    DbProperties dsProps, Entity entity) {
        Set<String> columns = new LinkedHashSet<>();
        String keyName = "";
        // The table name is converted to the database's identifier case so that metadata lookups
        // match how the database stored it.
        try (ResultSet rs = metadata.getPrimaryKeys(metadata.getConnection().getCatalog(), schema,
                convertDbIdentifierCase(dsProps, entity))) {
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                keyName = rs.getString("PK_NAME");
                columns.add(columnName);
            }
        }
        return new Pair<>(keyName, columns);
    }

    @SneakyThrows
    public void executeScript(DbProperties dsProps, String script, boolean semicolonSeparateOnly) {
        // A null or blank script returns before any connection is opened.
        if (StringUtils.isBlank(script)) {
            return;
        }
        script = script.trim();
        String statement = "";
        try (Connection conn = getConnection(dsProps);
             Statement st = conn.createStatement()) {
            Pattern commentPattern = StudioRegex.HSQL_SINGLE_LINE_COMMENT;
            // The flag picks the separator; with semicolonSeparateOnly set,
            // TRANSACTION_SEPARATOR_WITH_SEMICOLON splits the script, otherwise
            // TRANSACTION_SEPARATOR does.
            Pattern separatorPattern = semicolonSeparateOnly ? StudioRegex.TRANSACTION_SEPARATOR_WITH_SEMICOLON
                    : StudioRegex.TRANSACTION_SEPARATOR;

            String[] lines = separatorPattern.split(script);
            for (String stmt : lines) {
                // A piece that matches the single-line comment pattern in full is skipped rather
                // than sent to the database.
                if (commentPattern.matcher(stmt).matches())
                    continue;

                // Kept so the catch block can name the statement that failed; if opening the
                // connection fails, it is still empty.
                statement = stmt;

                st.execute(stmt);
            }
        } catch (SQLException e) {
            String displayError = ">> The statement is executed: " + statement + "\n"
                    + e.getMessage();
            // Rewraps the failure with the statement text and keeps the cause; SneakyThrows lets
            // the checked exception escape.
            throw new SQLException(displayError, e);
        }
    }

    public Connection getConnection(@NotNull RdbmsStore dataStore) throws SQLException {
        return getConnection(dataStore.getDbProperties());
    }

    public Connection getConnection(@NotNull DbProperties dbProperties) throws SQLException {
        try {
            return openConnection(dbProperties);
        } catch (SQLException e) {
            // The missing-driver case is detected only by message text. Any other SQLException is
            // rethrown unchanged, and the retry runs once, so a second failure propagates.
            if (e.getMessage().contains("No suitable driver found")) {
                try {
                    // the JDBC driver is not registered yet: load it and retry
                    loadDriver(dbProperties, true);
                    return openConnection(dbProperties);
                } catch (ClassNotFoundException ex) {
                    throw new DbmsConnectionException(ex);
                }
            }

            throw e;
        }
    }

    /**
     * Returns an empty list when the changelog table does not exist in the default schema.
     * Otherwise it collects the distinct non-empty SCRIPT_NAME values. Any SQLException becomes a
     * RuntimeException with a localized message.
     */
    public Collection<String> getAppliedUpdateFullNames(RdbmsStore dataStore) {
        try (Connection conn = getConnection(dataStore)) {
            try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), getDefaultSchema(dataStore),
                    getUpdateScriptsTableName(dataStore), new String[]{"TABLE"})) {
                if (!rs.next())
                    return Collections.emptyList();
            }

            Set<String> scripts = new HashSet<>();
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("select SCRIPT_NAME from " + DB_UPDATES_TABLE)) {
                while (rs.next()) {
                    String name = rs.getString(1);
                    if (StringUtil.isNotEmpty(name)) {
                        scripts.add(name);
                    }
                }
                return scripts;
            }
        } catch (SQLException e) {
            throw new RuntimeException(ExceptionResourceBundle.message("cannot.fetch.db.updates.scripts"), e);
        }
    }

    /**
     * Keeps the text after the last '/'; for example "a/b/19/foo.sql" becomes "foo.sql", and a
     * name without '/' is kept whole because lastIndexOf returns -1. Full names that share a file
     * name collapse into one entry.
     */
    public Collection<String> getAppliedUpdateShortNames(RdbmsStore store) {
        return StreamEx.of(getAppliedUpdateFullNames(store))
                       .map(full -> full.substring(full.lastIndexOf('/') + 1))
                       .toSet();
    }

    /**
     * A null schema falls back to the store's default schema, and "%" matches every name. Only the
     * TABLE type is requested, so views are not included. Column 3 of the metadata result is
     * TABLE_NAME.
     */
    @SneakyThrows
    public Set<String> getTablesInLowerCase(RdbmsStore store, @Nullable String schema) {
        Set<String> tables = new HashSet<>();
        try (Connection conn = getConnection(store);
             ResultSet rs = conn.getMetaData().getTables(
                     conn.getCatalog(),
                     schema == null ? getDefaultSchema(store) : schema,
                     "%",
                     new String[]{"TABLE"}
             )
        ) {
            while (rs.next()) {
                tables.add(rs.getString(3).toLowerCase());
            }
            return tables;
        }
    }

    /**
     * Required names are compared as they are against the lower-cased table set, so they match
     * only when written in lower case. The first missing table is logged and ends the check, and
     * an empty project collection yields true.
     */
    public boolean requiredTablesExist(RdbmsStore store, Collection<BaseProject> usedProjects) {
        String defaultSchema = getDefaultSchema(store);

        Set<String> tables = getTablesInLowerCase(store, defaultSchema);

        for (BaseProject baseProject : usedProjects) {
            for (String requiredTable : baseProject.getRequiredTables()) {
                if (!tables.contains(requiredTable)) {
                    log.info("Table " + requiredTable.toUpperCase() + " required for '" + baseProject
                            + "' application component is not found");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Starts the HSQL server of the store on the calling thread and returns once it serves. A
     * failure is posted to the project under the task's title when reportFailure is set, else
     * logged.
     */
    public void startHsqlServerBlocking(RdbmsStore store, Project project, Task.Backgroundable task, boolean reportFailure) {
        try {
            hsqlControl.startServer(store.getDbProperties());
        } catch (HsqlConnectionException e) {
            // The task's title is used as the event message.
            if (reportFailure) {
                new ExceptionEvent(this, e, task.getTitle()).post(project);
            } else {
                log.info("HSQL server not started: " + store, e);
            }
        }
    }

    /**
     * Returns true when a connection opens. A store the project rejects as an invalid type yields
     * false, and for other types the failure is mapped by SQLState, message or error code to false
     * or to a specific exception.
     */
    public boolean dbExists(RdbmsStore store) throws DbmsConnectionException {
        DbProperties dbProperties = store.getDbProperties();

        // Calls openConnection directly, so a missing driver is not loaded and retried here.
        try (Connection ignored = openConnection(dbProperties)) {
            return true;
        } catch (SQLException e) {
            if (!UnsupportedDataStoreNotification.isValidDbType(studioProject.getProject(), store)) {
                return false;
            }

            DbType type = dbProperties.getType();
            String sqlState = e.getSQLState();
            String message = e.getMessage();

            if (type instanceof HsqlType) {
                // For HSQL, SQLState 08001 or the missing-alias message leads to starting the
                // server and trying one more connection; a failure of that retry becomes an
                // HsqlConnectionException.
                if ("08001".equals(sqlState) ||
                        "General error: database alias does not exist".equals(message)) {
                    hsqlControl.startServer(dbProperties);
                    try (Connection conn = openConnection(dbProperties)) {
                        return true;
                    } catch (SQLException e1) {
                        throw new HsqlConnectionException(e1);
                    }
                } else if ("08006".equals(sqlState)) {
                    // An out-of-memory or EOF message under 08006 triggers the port probe, which
                    // can throw a more specific exception before the generic HSQL one below.
                    if (message != null && (message.contains("java.lang.OutOfMemoryError: Java heap space") ||
                            message.contains("connection failure: java.io.EOFException"))) {
                        checkHsqlDbPort(dbProperties);
                    }
                }

                throw new HsqlConnectionException(e);
            } else if (type.isNonexistentDatabaseException(e)) {
                return false;
            } else if (type instanceof RedshiftType && "HY000".equals(sqlState) && e.getErrorCode() == 500150) {
                throw new DbmsConnectionException(message
                        + ". This can be caused by not having the proper security groups configuration in redshift", e);
            }

            throw new CubaDbmsConnectionException(store, e);
        }
    }

    /**
     * User and password must be non-null, since Properties rejects null values.
     */
    private Connection openConnection(DbProperties dbProperties) throws SQLException {
        log.debug(String.format("Opening connection to DB: url=%s, user=%s", dbProperties.getUrl(), dbProperties.getUser()));

        Properties props = new Properties();
        props.setProperty("user", dbProperties.getUser());
        props.setProperty("password", dbProperties.getPassword());

        // A timeout of zero or less is not passed on, so the driver's default applies.
        int timeout = dbProperties.getType().getLoginTimeout();
        if (timeout > 0)
            props.setProperty("loginTimeout", String.valueOf(timeout));

        // currentSchema is copied from the connection parameters only when it is not blank.
        String currentSchema = dbProperties.getConnectionParam("currentSchema");
        if (StringUtils.isNotBlank(currentSchema)) {
            props.setProperty("currentSchema", currentSchema);
        }

        // A null URL fails with NullPointerException before DriverManager is called.
        return DriverManager.getConnection(Objects.requireNonNull(dbProperties.getUrl()), props);
    }

    @SneakyThrows
    private void checkHsqlDbPort(DbProperties dbProperties) {
        if (!(dbProperties instanceof HsqlDbProperties)) {
            return;
        }

        String address = dbProperties.getHost();
        if (StringUtil.isEmpty(address)) {
            return;
        }

        String port = StringUtils.substringAfterLast(address, ":");
        int parsedPort = StringUtil.parseInt(port, -1);
        if (parsedPort == -1) {
            return;
        }

        try {
            new ServerSocket(parsedPort).close();
        } catch (IOException ex) {
            HsqlConnectionException hsqle = new HsqlConnectionException("Database <a href='#open_ds_properties'>" +
                    dbProperties.getDescriptor() + "</a> use inaccessible port: " + port,  ex);
            hsqle.setDbPropertiesUrl(dbProperties.getUrl());
            throw hsqle;
        }
    }

    @Nullable
    public static String getDefaultSchema(RdbmsStore dataStore) {
        return getDefaultSchema(dataStore.getDbProperties());
    }

    /**
     * The schema comes from the database type and may be null.
     */
    @Nullable
    public static String getDefaultSchema(DbProperties dbProperties) {
        return dbProperties.getType().getSchema(dbProperties);
    }

    public static String convertDbIdentifierCase(DbProperties dbProperties, EntityAttribute attribute) {
        return convertDbIdentifierCase(dbProperties, attribute.getColumn());
    }

    public static String convertDbIdentifierCase(DbProperties dbProperties, Entity entity) {
        return convertDbIdentifierCase(dbProperties, entity.getTable());
    }

    /**
     * UnknownType is rejected. If trimming escape quotes changes the identifier, the trimmed form
     * is returned with no case conversion. Otherwise the database type applies its own case rule.
     */
    public static String convertDbIdentifierCase(@NotNull DbProperties dbProperties, @NotNull String identifier) {
        DbType dbType = dbProperties.getType();
        if (dbType instanceof UnknownType) {
            throw new UnsupportedOperationException("Unsupported database");
        }

        String trimmedIdentifier = DbIdentifierHelper.trimEscapeQuotes(identifier, true);
        if (!identifier.equals(trimmedIdentifier)) {
            return trimmedIdentifier;
        }

        return dbType.convertDbIdentifierCase(identifier);
    }

    /**
     * A name counts as reserved if any of the five dialects reserves it, whatever the store's
     * actual type.
     */
    public static boolean isReservedKeyword(String name, @Nullable StudioProject project) {
        return hsqlDialect.isReservedKeyword(name)
                || postgresDialect.isReservedKeyword(name)
                || mssqlDialect.isReservedKeyword(name)
                || oracleDialect.isReservedKeyword(name)
                || mysqlDialect.isReservedKeyword(name);
    }

    /**
     * Gives the changelog table name in the store's identifier case, as used for the metadata
     * lookup in getAppliedUpdateFullNames.
     */
    public static String getUpdateScriptsTableName(RdbmsStore dataStore) {
        return convertDbIdentifierCase(dataStore.getDbProperties(), DB_UPDATES_TABLE);
    }

}
