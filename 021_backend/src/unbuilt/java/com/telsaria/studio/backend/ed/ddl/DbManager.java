/*
 * Opens JDBC connections to the project's databases from DbProperties and uses them to run SQL
 * scripts and read catalog metadata. Connections go through getConnection, which retries once
 * after loading the JDBC driver when DriverManager finds no suitable driver. Metadata reads
 * collect primary keys, lower-cased table names and the script names stored in SYS_DB_CHANGELOG,
 * and the table checks compare those names against what base projects need. dbExists tells a
 * missing database apart from other connection failures, and for HSQL it starts the server and
 * retries. Static helpers convert identifier case by database type and test reserved keywords
 * across the built-in and custom dialects.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.StudioRegex;
import com.telsaria.studio.backend.UnsupportedDataStoreNotification;
import com.telsaria.studio.backend.dbdrivers.DbDriversManager;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.exceptions.DbmsConnectionException;
import com.telsaria.studio.backend.exceptions.HsqlConnectionException;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.dbtype.CustomDbType;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;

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
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class provides basic operations on database
 */
public class DbManager {

    /**
     * Table type names in the form DatabaseMetaData.getTables accepts; the metadata queries in
     * this class pass only "TABLE" themselves.
     */
    public static final String[] TABLE_TYPES = new String[]{"TABLE", "VIEW", "MATERIALIZED VIEW"};
    /**
     * Table of applied update scripts; getAppliedUpdateFullNames queries it under this literal
     * name, and getUpdateScriptsTableName case-converts it for the metadata lookup.
     */
    private static final String DB_UPDATES_TABLE = "SYS_DB_CHANGELOG";
    private Logger log = Logger.getInstance(getClass());
    /**
     * Dialects are static and shared by all instances; isReservedKeyword consults all five
     * whatever the project's database type.
     */
    private static final DbDialect hsqlDialect = new HsqlDbDialect();
    private static final DbDialect postgresDialect = new PostgresDbDialect();
    private static final DbDialect mssqlDialect = new MssqlDbDialect();
    private static final DbDialect oracleDialect = new OracleDbDialect();
    private static final DbDialect mysqlDialect = new MysqlDbDialect();
    protected StudioProject studioProject;
    protected HsqlControl hsqlControl;

    /**
     * Both collaborators come from the project, so one instance serves one project; getInstance
     * fetches it as a project service.
     */
    public DbManager(Project project) {
        studioProject = StudioProject.getInstance(project);
        hsqlControl = HsqlControl.getInstance(project);
    }

    public static DbManager getInstance(Project project) {
        return ServiceManager.getService(project, DbManager.class);
    }

    /**
     * Loads the driver for each type from loader.allTypes(true, false), with properties built
     * against the project namespace. Only HSQL counts as main, so only its missing driver reaches
     * the catch, where it is posted as an ExceptionEvent wrapping DbmsConnectionException; the
     * loop then continues with the remaining types.
     */
    public void loadDrivers(CustomDbLoader loader) {
        for (DbType dbType : loader.allTypes(true, false)) {
            try {
                loadDriver(DbProperties.create(dbType, studioProject.getNamespace()), dbType == DbType.HSQL);
            } catch (ClassNotFoundException e) {
                new ExceptionEvent(this,
                        new DbmsConnectionException(e),
                        e.getMessage())
                        .post(studioProject.getProject());
            }
        }

    }

    /**
     * isMain decides whether a missing driver class is rethrown to the caller or only logged at
     * debug level.
     */
    private void loadDriver(DbProperties dbProperties, boolean isMain) throws ClassNotFoundException {
        try {
            log.debug("Loading ", dbProperties.getDriver());

            DbDriversManager.getInstance().loadDriver(dbProperties.getDriver());
        } catch (ClassNotFoundException e) {
            String message = "JDBC driver not found: " + dbProperties.getDriver();
            if (isMain) {
                throw e;
            } else {
                log.debug(message);
            }
        }
    }

    @SneakyThrows
    public Pair<String, Set<String>> getPrimaryKeys(DatabaseMetaData metaData, String defaultSchema, DbProperties dbProperties, Entity entity) {
        Set<String> pk = new LinkedHashSet<>();
        String pkName = "";
        try (ResultSet rs = metaData.getPrimaryKeys(metaData.getConnection().getCatalog(), defaultSchema, convertDbIdentifierCase(dbProperties, entity))) {
            while (rs.next()) {
                String column = rs.getString("COLUMN_NAME");
                pkName = rs.getString("PK_NAME");
                pk.add(column);
            }
        }
        return new Pair<>(pkName, pk);
    }

    /**
     * Executes the script statement by statement
     */
    @SneakyThrows
    public void executeScript(DbProperties dbProperties, String script, boolean exportDbProvided) {
        // A null or blank script returns before any connection is opened.
        if (StringUtils.isBlank(script)) {
            return;
        }
        script = script.trim();
        // Holds the last statement sent, so the error message names the one that failed; it stays
        // "" if the failure comes before any statement runs.
        String executedStatement = "";
        try (Connection connection = getConnection(dbProperties);
             Statement st = connection.createStatement()) {
            // exportDbProvided picks one of two StudioRegex separator patterns; each piece between
            // matches is run as one statement on the same Statement.
            Pattern operator = exportDbProvided ? StudioRegex.TRANSACTION_SEPARATOR_WITH_SEMICOLON : StudioRegex.TRANSACTION_SEPARATOR;

            for (String q : operator.split(script)) {
                // Pieces matching the HSQL single-line comment pattern are skipped rather than
                // sent to the database.
                if (!StudioRegex.HSQL_SINGLE_LINE_COMMENT.matcher(q).matches()) {
                    executedStatement = q;
                    st.execute(q);
                }
            }

        } catch (SQLException e) {
            // Both resources are already closed here; the new SQLException prefixes the failing
            // statement to the driver's message and keeps the original as its cause.
            String text = ">> The statement is executed: " + executedStatement + "\n" + e.getMessage();
            throw new SQLException(text, e);
        }
    }

    public Connection getConnection() throws SQLException {
        // Uses the project's main database properties.
        return getConnection(studioProject.getMainDbProperties());
    }

    /**
     * Tries to open the connection first. If the message contains "No suitable driver found", the
     * text DriverManager reports when no registered driver accepts the URL, it loads the driver as
     * main and retries once. A missing driver class becomes DbmsConnectionException, and any other
     * SQLException is rethrown unchanged.
     */
    public Connection getConnection(@NotNull DbProperties dbProperties) throws SQLException {
        try {
            return openConnection(dbProperties);
        } catch (SQLException e) {
            String msg = e.getMessage();
            if (msg.contains("No suitable driver found")) {
                try {
                    loadDriver(dbProperties, true);
                    return openConnection(dbProperties);

                } catch (ClassNotFoundException e1) {
                    throw new DbmsConnectionException(e1);
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns an empty list when metadata shows no changelog table in the default schema, so a
     * database without the table is not queried. Otherwise it collects the non-empty SCRIPT_NAME
     * values into a set, where duplicates collapse. SQLException is wrapped in a RuntimeException.
     */
    public Collection<String> getAppliedUpdateFullNames() {
        try (Connection connection = getConnection()) {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            String schema = getDefaultSchema(studioProject);
            try (ResultSet resultSet = dbMetaData.getTables(connection.getCatalog(), schema,
                    getUpdateScriptsTableName(studioProject), new String[]{"TABLE"})) {

                if (!resultSet.next()) {
                    return Collections.emptyList();
                }
            }

            Set<String> existingScripts = new HashSet<>();

            try (Statement st = connection.createStatement();
                 ResultSet rs = st.executeQuery("select SCRIPT_NAME from " + DB_UPDATES_TABLE)) {
                while (rs.next()) {
                    String scriptName = rs.getString(1);
                    if (StringUtil.isNotEmpty(scriptName)) {
                        existingScripts.add(scriptName);
                    }
                }
            }

            return existingScripts;
        } catch (SQLException e) {
            throw new RuntimeException("Cannot fetch database updates scripts names", e);
        }
    }

    /**
     * Keeps the part after the last '/': "updates/core/01-init.sql" gives "01-init.sql". A name
     * without '/' gives lastIndexOf -1, so substring(0) returns it whole. Different paths with the
     * same file name merge into one entry.
     */
    public Collection<String> getAppliedUpdateShortNames() {
        return StreamEx.of(getAppliedUpdateFullNames())
                .map(name -> name.substring(name.lastIndexOf('/') + 1))
                .toSet();
    }

    @SneakyThrows
    public Set<String> getTablesInLowerCase(@Nullable String schema) {
        Set<String> adminCatalogTables = new HashSet<>();

        try (Connection connection = getConnection()) {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            try (ResultSet resultSet = dbMetaData.getTables(connection.getCatalog(), schema == null ? getDefaultSchema(studioProject) : schema,
                    "%", new String[]{"TABLE"})) {
                while (resultSet.next()) {
                    adminCatalogTables.add(resultSet.getString(3).toLowerCase());
                }
            }
        }
        return adminCatalogTables;
    }

    /**
     * Only the first base project in the group "com.telsaria.cuba" is checked, through the
     * collection overload.
     */
    public boolean requiredTablesExist() {
        BaseProject cubaComponent = null;
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            if ("com.telsaria.cuba".equals(baseProject.getArtifactGroup())) {
                cubaComponent = baseProject;
                break;
            }
        }
        if (cubaComponent == null) {
            // The default overload checks only the tables of the 'com.telsaria.cuba' component and
            // requires it to be present.
            throw new IllegalStateException("Cannot find application component 'com.telsaria.cuba'");
        }
        return requiredTablesExist(Collections.singletonList(cubaComponent));
    }

    /**
     * Stops at the first missing table, logs it and returns false; an empty collection gives true.
     * Required table names are looked up as returned, against the lower-cased set.
     */
    public boolean requiredTablesExist(Collection<BaseProject> baseProjects) {
        Set<String> adminCatalogTables = getTablesInLowerCase(getDefaultSchema(studioProject));
        for (BaseProject baseProject : baseProjects) {
            for (String table : baseProject.getRequiredTables()) {
                if (!adminCatalogTables.contains(table)) {
                    log.info("Table " + table.toUpperCase() + " required for '" + baseProject
                            + "' application component is not found");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks the table of every entity each project lists under "_MAIN_". Blank table names are
     * skipped and the rest are lower-cased before lookup; unlike requiredTablesExist, it logs
     * nothing.
     */
    public boolean baseProjectsTablesExist(List<? extends BaseProject> baseProjects) {
        Set<String> adminCatalogTables = getTablesInLowerCase(getDefaultSchema(studioProject));
        for (BaseProject selected : baseProjects) {
            for (BaseEntity baseEntity : selected.getEntitiesOf("_MAIN_")) {
                String table = baseEntity.getClearTable();
                if (StringUtils.isNotBlank(table) && !adminCatalogTables.contains(table.toLowerCase())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * An open that succeeds gives true. On failure it returns false if the main data store's type
     * is not valid. For HSQL, SQLState 08001 or the missing-alias message starts the server and
     * retries the open, while other HSQL errors throw HsqlConnectionException. For other types, an
     * error the type recognises as a nonexistent database falls through to false; anything else
     * throws DbmsConnectionException.
     */
    public boolean dbExists() throws DbmsConnectionException {
        DbProperties dbProperties = studioProject.getMainDbProperties();

        // The connection is only a probe and is closed at once; openConnection is called directly,
        // so there is no driver-loading retry here.
        try (Connection connection = openConnection(dbProperties)) {
            return true;

        } catch (SQLException e) {

            if (!UnsupportedDataStoreNotification.isValidDbType(studioProject.getProject(), studioProject.getMainDataStore())) {
                return false;
            }

            DbType dbType = studioProject.getMainDbProperties().getType();
            boolean dbNotExistException = dbType.isNonexistentDatabaseException(e);
            if (dbType == DbType.HSQL) {
                if ("08001".equals(e.getSQLState()) || "General error: database alias does not exist".equals(e.getMessage())) {
                    hsqlControl.startServer(dbProperties);
                    try (Connection connection = openConnection(dbProperties)) {
                        return true;
                    } catch (SQLException e1) {
                        throw new HsqlConnectionException(e1);
                    }
                } else {
                    throw new HsqlConnectionException(e);
                }
            } else if (!dbNotExistException) {
                if (dbType == DbType.REDSHIFT) {
                    // Redshift with SQLState HY000 and error code 500150 gets a hint about
                    // security groups added to the message.
                    if ("HY000".equals(e.getSQLState())
                            && e.getErrorCode() == 500150) {
                        throw new DbmsConnectionException(e.getMessage() + ". This can be caused by not having the proper security groups configuration in redshift", e);
                    } else {
                        throw new DbmsConnectionException(e);
                    }
                } else {
                    throw new DbmsConnectionException(e);
                }
            }
        }

        // Reached only for a type other than HSQL whose error was recognised as a nonexistent
        // database.
        return false;
    }

    /**
     * Builds driver properties from the user and password, plus the optional login timeout and
     * current schema. Objects.requireNonNull makes a null URL fail with NullPointerException
     * before DriverManager is called.
     */
    private Connection openConnection(DbProperties dbProperties) throws SQLException {
        log.debug(String.format("Opening connection to DB: url=%s, user=%s",
                dbProperties.getUrl(),
                dbProperties.getUser()));

        Properties props = new Properties();
        props.setProperty("user", dbProperties.getUser());
        props.setProperty("password", dbProperties.getPassword());
        // The login timeout comes from the type of the store dbProperties describes. It is set
        // only when positive.
        int loginTimeout = dbProperties.getType().getLoginTimeout();
        if (loginTimeout > 0) {
            props.setProperty("loginTimeout", String.valueOf(loginTimeout));
        }

        // The "currentSchema" connection parameter is copied into the driver properties only when
        // it is not blank.
        String currentSchema = dbProperties.getConnectionParam("currentSchema");
        if (StringUtils.isNotBlank(currentSchema)) {
            props.setProperty("currentSchema", currentSchema);
        }

        return DriverManager.getConnection(Objects.requireNonNull(dbProperties.getUrl()), props);
    }

    /**
     * The schema comes from the main database's type and may be null; for JDBC metadata calls, a
     * null schema means the search is not narrowed by schema.
     */
    @Nullable
    public static String getDefaultSchema(StudioProject project) {
        return getDefaultSchema(project.getMainDbProperties());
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
     * Throws for DbType.UNKNOWN. If trimEscapeQuotes changes the identifier, that trimmed form is
     * returned without any case change; otherwise the database type applies its own case rule.
     */
    public static String convertDbIdentifierCase(@NotNull DbProperties dbProperties, @NotNull String identifier) {
        DbType dbType = dbProperties.getType();
        if (dbType == DbType.UNKNOWN)
            throw new UnsupportedOperationException("Unsupported database");

        String normalized = DbIdentifierHelper.trimEscapeQuotes(identifier, true);
        if (!identifier.equals(normalized)) {
            return normalized;
        }

        return dbType.convertDbIdentifierCase(identifier);
    }

    /**
     * Returns true if any of the five built-in dialects reserves the word, whatever database the
     * project uses; all five are evaluated before combining. With a non-null project, it also asks
     * the dialect of each RDBMS store whose type is a CustomDbType with a DDL generator; a null
     * project skips that check.
     */
    public static boolean isReservedKeyword(String identifier, @Nullable StudioProject project) {
        boolean isHsqlReservedWord = hsqlDialect.isReservedKeyword(identifier);
        boolean isPostgresReservedWord = postgresDialect.isReservedKeyword(identifier);
        boolean isMssqlReservedWord = mssqlDialect.isReservedKeyword(identifier);
        boolean isOracleReservedWord = oracleDialect.isReservedKeyword(identifier);
        boolean isMysqlReservedWord = mysqlDialect.isReservedKeyword(identifier);

        return isHsqlReservedWord || isPostgresReservedWord || isMssqlReservedWord || isOracleReservedWord || isMysqlReservedWord ||
                (project != null &&
                        RdbmsStore.getAllRdbms(project)
                                .stream()
                                .anyMatch(store -> {
                                    DbType dbType = store.getDbProperties().getType();
                                    if (!(dbType instanceof CustomDbType)) {
                                        return false;
                                    }
                                    DdlGenerator ddlGenerator = ((CustomDbType) dbType).getDdlGenerator();

                                    return ddlGenerator != null &&
                                            ddlGenerator.getDbDialect().isReservedKeyword(identifier);
                                }));
    }

    /**
     * Gives the changelog table name in the case the main database's type expects, for catalog
     * lookups such as getAppliedUpdateFullNames.
     */
    public static String getUpdateScriptsTableName(StudioProject project) {
        return convertDbIdentifierCase(project.getMainDbProperties(), DB_UPDATES_TABLE);
    }

}
