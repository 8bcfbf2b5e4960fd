/*
 * Opens JDBC connections for a project's data stores and runs work against them: loading drivers,
 * checking whether a database exists, and reading primary keys, table names and applied update
 * scripts. It also executes multi-statement scripts. getConnection first asks DriverManager for a
 * connection and, if no driver matches the URL, loads the configured driver and retries once.
 * dbExists turns connection failures into either false or a specific exception, and for certain
 * HSQL failures it starts the HSQL server and retries. Table and changelog names pass through
 * convertDbIdentifierCase before metadata lookups, so they match the case the database uses.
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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbManager {

    public static final String[] TABLE_TYPES = {"TABLE", "VIEW", "MATERIALIZED VIEW"};
    /**
     * Changelog table name. getUpdateScriptsTableName case-converts it for metadata lookups, while
     * the select in getAppliedUpdateFullNames spells the name out literally.
     */
    private static final String DB_UPDATES_TABLE = "SYS_DB_CHANGELOG";

    private Logger log = Logger.getInstance(getClass());
    /**
     * One dialect per built-in database, used here only by isReservedKeyword.
     */
    private static final DbDialect hsqlDialect = new HsqlDbDialect();
    private static final DbDialect postgresDialect = new PostgresDbDialect();
    private static final DbDialect mssqlDialect = new MssqlDbDialect();
    private static final DbDialect oracleDialect = new OracleDbDialect();
    private static final DbDialect mysqlDialect = new MysqlDbDialect();

    protected StudioProject studioProject;
    protected HsqlControl hsqlControl;

    public DbManager(Project project) {
        studioProject = StudioProject.getInstance(project);
        hsqlControl = HsqlControl.getInstance(project);
    }

    public static DbManager getInstance(Project project) {
        return ServiceManager.getService(project, DbManager.class);
    }

    /**
     * Loads the driver for each type the loader reports. A missing driver class is posted as an
     * ExceptionEvent on the project and the loop continues with the remaining types. Only HSQL
     * types can reach that catch, because loadDriver rethrows only when embedded is true.
     */
    public void loadDrivers(CustomDbLoader customDbLoader) {
        for (DbType dbType : customDbLoader.allTypes(true, false)) {
            try {

                DbProperties dbProperties = DbProperties.create(dbType, studioProject.getNamespace());
                boolean embedded = dbType instanceof HsqlType;
                loadDriver(dbProperties, embedded);
            } catch (ClassNotFoundException e) {
                new ExceptionEvent(this, new DbmsConnectionException(e), e.getMessage()).post(studioProject.getProject());
            }
        }
    }

    /**
     * For embedded types a missing driver class is rethrown to the caller. For all others it is
     * only logged at debug level and the method returns normally.
     */
    private void loadDriver(DbProperties dbProperties, boolean embedded) throws ClassNotFoundException {
        try {
            log.debug("Loading ", dbProperties.getDriver());
            DbDriversManager.getInstance().loadDriver(dbProperties.getDriver(), dbProperties instanceof CustomDbProperties);
        } catch (ClassNotFoundException e) {
            String msg = "JDBC driver not found: " + dbProperties.getDriver();
            if (embedded) {
                throw e;
            } else {
                log.debug(msg);
            }
        }
    }

    /**
     * Collects the primary key columns of the entity's table, using the case-converted table name
     * and the connection's catalog. The LinkedHashSet keeps result order and drops repeats. pkName
     * ends as the PK_NAME of the last row and stays empty when the table has no key. SQLException
     * escapes unchecked through SneakyThrows.
     */
    @SneakyThrows
    public Pair<String, Set<String>> getPrimaryKeys(DatabaseMetaData metadata,
                                             String schemaPattern, DbProperties dbProperties, Entity entity) {
        Set<String> primaryKeys = new LinkedHashSet<>();
        String pkName = "";
        try (ResultSet rs = metadata.getPrimaryKeys(metadata.getConnection().getCatalog(), schemaPattern,
                convertDbIdentifierCase(dbProperties, entity))) {
            while (rs.next()) {
                String primaryKey = rs.getString("COLUMN_NAME");
                pkName = rs.getString("PK_NAME");
                primaryKeys.add(primaryKey);
            }
        }

        return new Pair<>(pkName, primaryKeys);
    }

    /**
     * A blank script does nothing. Otherwise the trimmed script is split into pieces by one of two
     * separator patterns, chosen by the flag, and the pieces run in order on one shared statement.
     * On failure the SQLException is wrapped with the last attempted piece and the driver message
     * appended. Nothing in this method rolls back pieces that already ran.
     */
    @SneakyThrows
    public void executeScript(DbProperties dbProperties, String script,
                              boolean useHsqlAndPostgresScriptSeparator) {
        if (StringUtils.isBlank(script)) {
            return;
        }

        script = script.trim();

        String lastStatement = ""; // needed for error message
        try (Connection connection = getConnection(dbProperties);
             Statement statement = connection.createStatement()) {

            Pattern pattern = useHsqlAndPostgresScriptSeparator
                    ? StudioRegex.TRANSACTION_SEPARATOR_WITH_SEMICOLON
                    : StudioRegex.TRANSACTION_SEPARATOR;

            for (String transaction : pattern.split(script)) {
                // Pieces that are only an HSQL-style single-line comment are skipped and do not
                // update lastStatement.
                if (!StudioRegex.HSQL_SINGLE_LINE_COMMENT.matcher(transaction).matches()) {
                    lastStatement = transaction;
                    statement.execute(transaction);
                }
            }
        } catch (SQLException e) {
            lastStatement += "\n" + e.getMessage();
            throw new SQLException(">> The statement is executed: " + lastStatement, e);
        }
    }

    public Connection getConnection(@NotNull RdbmsStore dataStore) throws SQLException {
        DbProperties dbProperties = dataStore.getDbProperties();
        return getConnection(dbProperties);
    }

    /**
     * If the first attempt fails with a "No suitable driver found" message, the driver is loaded
     * as embedded, so a ClassNotFoundException surfaces as DbmsConnectionException, and the
     * connection is retried once. Any other SQLException propagates unchanged.
     */
    public Connection getConnection(@NotNull DbProperties dbProperties) throws SQLException {
        try {
            return openConnection(dbProperties);
        } catch (SQLException e) {
            if (e.getMessage().contains("No suitable driver found")) {
                try {
                    loadDriver(dbProperties, true);
                    return openConnection(dbProperties);
                } catch (ClassNotFoundException ex) {
                    throw new DbmsConnectionException(ex);
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns an empty list when metadata finds no changelog table under the case-converted name
     * in the default schema. Otherwise it returns every non-empty SCRIPT_NAME, without duplicates.
     * Any SQLException becomes a RuntimeException with a localized message.
     */
    public Collection<String> getAppliedUpdateFullNames(RdbmsStore store) {
        try (Connection connection = getConnection(store)) {
            try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), getDefaultSchema(store),
                    getUpdateScriptsTableName(store), new String[]{"TABLE"})) {

                if (!rs.next()) return Collections.emptyList();
            }

            Set<String> appliedUpdates = new HashSet<>();
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("select SCRIPT_NAME from SYS_DB_CHANGELOG")) {
                while (resultSet.next()) {
                    String fileName = resultSet.getString(1);
                    if (StringUtil.isNotEmpty(fileName)) {
                        appliedUpdates.add(fileName);
                    }
                }
            }
            return appliedUpdates;
        } catch (SQLException e) {
            throw new RuntimeException(ExceptionResourceBundle.message("cannot.fetch.db.updates.scripts"), e);
        }
    }

    /**
     * Keeps only the part after the last '/': for example, 'a/b/10-x.sql' gives '10-x.sql'. A name
     * with no '/' is kept whole because lastIndexOf returns -1, and equal short names from
     * different folders merge into one entry.
     */
    public Collection<String> getAppliedUpdateShortNames(RdbmsStore store) {
        Collection<String> appliedUpdates = getAppliedUpdateFullNames(store);

        return StreamEx.of(appliedUpdates)
                .map(f -> f.substring(f.lastIndexOf('/') + 1))
                .toSet();
    }

    /**
     * A null schemaName falls back to the store's default schema. Column 3 of the getTables result
     * is TABLE_NAME, and each name is lowercased so callers can compare without regard to the
     * database's identifier case.
     */
    @SneakyThrows
    public Set<String> getTablesInLowerCase(RdbmsStore dataStore, @Nullable String schemaName) {
        Set<String> result = new HashSet<>();

        try (Connection connection = getConnection(dataStore);
             ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(),
                     schemaName == null ? getDefaultSchema(dataStore) : schemaName,
                     "%", new String[]{"TABLE"})) {

            while (tables.next()) {
                result.add(tables.getString(3).toLowerCase());
            }
        }

        return result;
    }

    /**
     * Required names are compared exactly as given against lowercased table names, so they must
     * already be lowercase to match. The check stops and logs at the first missing table.
     */
    public boolean requiredTablesExist(RdbmsStore dataStore, Collection<BaseProject> requiredProjects) {
        Set<String> tablesInLowerCase = getTablesInLowerCase(dataStore, getDefaultSchema(dataStore));

        for (BaseProject dependency : requiredProjects) {
            for (String table : dependency.getRequiredTables()) {
                if (!tablesInLowerCase.contains(table)) {
                    log.info("Table " + table.toUpperCase() + " required for '" +
                            dependency + "' application component is not found");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns true as soon as a connection opens. On failure, a store that
     * UnsupportedDataStoreNotification rejects gives false rather than an error.
     */
    public boolean dbExists(RdbmsStore dataStore) throws DbmsConnectionException {
        DbProperties dbProperties = dataStore.getDbProperties();
        try (Connection connection = openConnection(dbProperties)) {
            return true;
        } catch (SQLException e) {
            if (!UnsupportedDataStoreNotification.isValidDbType(
                    studioProject.getProject(), dataStore)) return false;

            DbType dbType = dbProperties.getType();
            String state = e.getSQLState();
            String msg = e.getMessage();
            if (dbType instanceof HsqlType) {
                // State 08001 or the missing-alias message falls through to startServer below. Any
                // other HSQL failure becomes an HsqlConnectionException, after a port check for
                // two specific 08006 messages.
                if (!"08001".equals(state)
                        && !"General error: database alias does not exist".equals(msg)) {
                    // try to guess problem cause
                    if ("08006".equals(state) && msg != null
                            && (msg.contains("java.lang.OutOfMemoryError: Java heap space")
                            || msg.contains("connection failure: java.io.EOFException"))) {
                        // seems port is occupied
                        checkHsqlDbPort(dbProperties);
                    }
                    throw new HsqlConnectionException(e);
                }

                // After starting the server the connection is retried exactly once, and a second
                // failure is thrown as HsqlConnectionException.
                hsqlControl.startServer(dbProperties);
                try (Connection connection = openConnection(dbProperties)) {
                    return true;
                } catch (SQLException ex) {
                    throw new HsqlConnectionException(ex);
                }
            }

            // Non-HSQL types decide for themselves which exceptions mean the database does not
            // exist; those give false. Redshift error 500150 with state HY000 gets its own
            // message, and every other failure becomes CubaDbmsConnectionException.
            if (dbType.isNonexistentDatabaseException(e)) return false;

            if (dbType instanceof RedshiftType
                    && "HY000".equals(state)
                    && e.getErrorCode() == 500150) {
                throw new DbmsConnectionException(msg + ". This can be caused by " +
                        "not having the proper security groups configuration in redshift", e);
            }

            throw new CubaDbmsConnectionException(dataStore, e);
        }
    }

    /**
     * Acts only on HSQL properties whose host ends in a numeric port after the last ':', for
     * example 'localhost:9001' gives 9001. If a ServerSocket cannot bind that port, an
     * HsqlConnectionException carrying the store URL is thrown. A successful bind closes the
     * socket at once and returns normally.
     */
    @SneakyThrows
    private void checkHsqlDbPort(DbProperties dbProperties) {
        if (!(dbProperties instanceof HsqlDbProperties)) return;

        String host = dbProperties.getHost();
        if (StringUtil.isEmpty(host)) return;

        String port = StringUtil.substringAfterLast(host, ":");
        int portValue = StringUtil.parseInt(port, -1);
        if (portValue == -1) return;

        try (ServerSocket ignored = new ServerSocket(portValue)) {
        } catch (IOException e) {
            HsqlConnectionException ex = new HsqlConnectionException("Database <a href='#open_ds_properties'>"
                    + dbProperties.getDescriptor() + "</a> use inaccessible port: " + port, e);
            ex.setDbPropertiesUrl(dbProperties.getUrl());
            throw ex;
        }
    }

    /**
     * Passes credentials as the user and password properties. loginTimeout is added only when
     * positive, and currentSchema only when the store's connection parameters give a non-blank
     * value. A null URL fails with NullPointerException before any driver is asked.
     */
    private Connection openConnection(DbProperties properties) throws SQLException {
        log.debug(String.format("Opening connection to DB: url=%s, user=%s", properties.getUrl(), properties.getUser()));
        Properties props = new Properties();
        props.setProperty("user", properties.getUser());
        props.setProperty("password", properties.getPassword());

        int loginTimeout = properties.getType().getLoginTimeout();
        if (loginTimeout > 0) {
            props.setProperty("loginTimeout", String.valueOf(loginTimeout));
        }

        String currentSchema = properties.getConnectionParam("currentSchema");
        if (StringUtils.isNotBlank(currentSchema)) {
            props.setProperty("currentSchema", currentSchema);
        }

        return DriverManager.getConnection(Objects.requireNonNull(properties.getUrl()), props);
    }

    @Nullable
    public static String getDefaultSchema(RdbmsStore dataStore) {
        return getDefaultSchema(dataStore.getDbProperties());
    }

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
     * UnknownType is rejected first. If trimEscapeQuotes changes the identifier, that trimmed form
     * is returned without case conversion; only identifiers it leaves unchanged get the database
     * type's case conversion.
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
     * True if any of the five built-in dialects reserves the keyword, whichever database the
     * project actually uses.
     */
    public static boolean isReservedKeyword(String keyword, @Nullable StudioProject project) {
        return hsqlDialect.isReservedKeyword(keyword)
                || postgresDialect.isReservedKeyword(keyword)
                || mssqlDialect.isReservedKeyword(keyword)
                || oracleDialect.isReservedKeyword(keyword)
                || mysqlDialect.isReservedKeyword(keyword);
    }

    /**
     * The name is case-converted for the store's database so metadata lookups by name match the
     * stored table.
     */
    public static String getUpdateScriptsTableName(RdbmsStore store) {
        DbProperties dbProperties = store.getDbProperties();
        return convertDbIdentifierCase(dbProperties, DB_UPDATES_TABLE);
    }
}
