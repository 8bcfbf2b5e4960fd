/*
 * Connects the studio to a project's database over JDBC and answers schema questions about it.
 * getConnection loads the driver and then calls openConnection. Script execution, metadata queries
 * and table checks each open their own connection and close it afterwards. dbExists calls
 * openConnection directly so it can inspect the SQLException, and for HSQL it may start the server
 * through hsqlControl and retry once. Static helpers resolve schema and identifier case through
 * the main database's DbType, and they also check reserved words.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.exceptions.DbmsConnectionException;
import com.telsaria.studio.backend.exceptions.HsqlConnectionException;
import com.telsaria.studio.backend.model.CustomDbType;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.Preconditions;
import com.intellij.openapi.components.ServiceManager;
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

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbManager {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Metadata lookups use the case-converted form of this name from getUpdateScriptsTableName.
     */
    private static final String DB_UPDATES_TABLE = "SYS_DB_CHANGELOG";
    /**
     * Shared by all instances and used only by isReservedKeyword.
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
     * Only the HSQL driver is required: if it is missing, loadDriver throws, while any other
     * missing driver is just logged.
     */
    public void loadDrivers(CustomDbLoader customDbLoader) {
        Collection<DbType> allTypes = customDbLoader.allTypes(true, false);
        for (DbType type : allTypes) {
            loadDriver(DbProperties.create(project, type), type == DbType.HSQL ? true : false);
        }
    }

    /**
     * Loads the driver class so that it registers itself; with required false, a
     * ClassNotFoundException is only logged.
     */
    private void loadDriver(DbProperties dbProperties, boolean required) {
        try {
            log.debug("Loading {}", dbProperties.getDriver());
            Class.forName(dbProperties.getDriver());
        } catch (ClassNotFoundException e) {
            String msg = "JDBC driver not found: " + dbProperties.getDriver();
            if (required) {
                throw new RuntimeException(msg, e);
            } else {
                log.info(msg);
            }
        }
    }

    /**
     * Reads one table's primary key columns in the order the metadata returns them, after
     * converting the table name to the database's identifier case. The returned name is the
     * PK_NAME of the last row read, or an empty string when the table has no key.
     */
    @SneakyThrows
    public Pair<String, Set<String>> getPrimaryKeys(DatabaseMetaData metaData,
                                                    String schema, DbProperties properties,
                                                    String tableName) {
        Set<String> columns = new LinkedHashSet<>();
        String pkName = "";
        try (ResultSet rs = metaData.getPrimaryKeys(metaData.getConnection().getCatalog(),
                schema, convertDbIdentifierCase(properties, tableName))) {

            while (rs.next()) {
                String column = rs.getString("COLUMN_NAME");
                pkName = rs.getString("PK_NAME");
                columns.add(column);
            }
        }

        return new Pair<>(pkName, columns);
    }

    /**
     * Runs the script on one connection, fragment by fragment, and does nothing for a blank
     * script. Each separator also takes one following newline with it. So a; newline b^c splits
     * into "a; newline b" and "c" normally, and into a, b and c in advanced mode.
     */
    @SneakyThrows
    public void executeScript(DbProperties dbProperties, String script,
                              boolean advancedScript) {
        if (StringUtils.isBlank(script)) {
            return;
        }
        script = script.trim();
        String statement = "";
        try (Connection conn = getConnection(dbProperties)) {
            Statement stmt = conn.createStatement();
            // statements are separated by '^', and also by ';' in advanced mode
            String[] statements = script.split(advancedScript ? "[\\^;]\\n?" : "[\\^]\\n?");
            for (String innerStmt : statements) {
                // Skips a fragment only when the whole of it is a single -- comment line; a
                // comment followed by SQL on the next line is still executed.
                if (!innerStmt.matches("--[^\\n]*?\\n?$")) {
                    // Kept so that the rethrown SQLException names the failing statement.
                    statement = innerStmt;
                    stmt.execute(innerStmt);
                }
            }
        } catch (SQLException e) {
            String msg = ">> The statement is executed: " + statement + "\n" + e.getMessage();
            throw new SQLException(msg, e);
        }
    }

    /**
     * The caller owns the returned connection and must close it.
     */
    public Connection getConnection() {
        return getConnection(project.getMainDbProperties());
    }

    /**
     * A missing driver or any SQLException surfaces as a RuntimeException.
     */
    public Connection getConnection(DbProperties dbProperties) {
        Preconditions.checkNotNullArgument(dbProperties, "data base properties is null");
        try {
            loadDriver(dbProperties, true);
            return openConnection(dbProperties);
        } catch (SQLException e) {
            throw new RuntimeException("Cannot establish db connection", e);
        }
    }

    /**
     * Returns an empty list when the changelog table is not found in the default schema.
     */
    public Collection<String> getAppliedUpdates() {
        try (Connection conn = getConnection()) {
            ResultSet rs = conn.getMetaData()
                    .getTables(conn.getCatalog(), getDefaultSchema(project),
                            getUpdateScriptsTableName(project), new String[]{"TABLE"});
            // Closed right after the existence test, before the variable is reused for the query.
            try (ResultSet ignored = rs) {
                if (!rs.next()) {
                    return Collections.emptyList();
                }
            }
            final Set<String> names = new HashSet<>();

            rs = conn.createStatement().executeQuery("select SCRIPT_NAME from " + DB_UPDATES_TABLE);
            try (ResultSet qrs = rs) {
                while (qrs.next()) {
                    String name = qrs.getString(1);
                    // Keeps the file name after the last '/', so dir/22/221-add.sql becomes
                    // 221-add.sql. A name without '/' stays whole because lastIndexOf gives -1.
                    names.add(name.substring(name.lastIndexOf('/') + 1));
                }
            }

            return names;
        } catch (SQLException e) {
            throw new RuntimeException("Cannot fetch database updates scripts names", e);
        }
    }

    /**
     * Names are lowercased so that callers can compare case-insensitively. A null schema means the
     * default schema, and column 3 of getTables is TABLE_NAME.
     */
    @SneakyThrows
    public Set<String> getTablesInLowerCase(@Nullable String schema) {
        Set<String> tables = new HashSet<>();
        try (Connection connection = getConnection()) {
            ResultSet rs = connection.getMetaData()
                    .getTables(connection.getCatalog(), schema == null ? getDefaultSchema(project) : schema, "%", new String[]{"TABLE"});
            try (ResultSet ignored = rs) {
                while (rs.next()) {
                    tables.add(rs.getString(3).toLowerCase());
                }
            }
        }
        return tables;
    }

    /**
     * Checks only the required tables of the 'com.telsaria.cuba' component. Throws
     * IllegalStateException when the project has no such component.
     */
    public boolean requiredTablesExist() {
        // The first base project with this artifact group wins.
        BaseProject cubaCore = null;
        List<BaseProject> coreProjects = project.allBaseProjects();
        for (BaseProject baseProject : coreProjects) {
            if ("com.telsaria.cuba".equals(baseProject.getArtifactGroup())) {
                cubaCore = baseProject;
                break;
            }
        }
        if (cubaCore == null) {
            throw new IllegalStateException("Cannot find application component 'com.telsaria.cuba'");
        }
        List<BaseProject> projects = Collections.singletonList(cubaCore);
        return requiredTablesExist(projects);
    }

    /**
     * Stops and logs at the first required table missing from the default schema. Required names
     * are not lowercased here, so they match only if they are already lowercase.
     */
    public boolean requiredTablesExist(List<BaseProject> baseProjects) {
        Set<String> tables = getTablesInLowerCase(getDefaultSchema(project));
        for (BaseProject projectToCheck : baseProjects) {
            for (String requiredTable : projectToCheck.getRequiredTables()) {
                if (!tables.contains(requiredTable)) {
                    log.info("Table " + requiredTable.toUpperCase() + " required for '" + projectToCheck + "' application component is not found");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Entities from getEntitiesOf("_MAIN_") with a blank table are skipped; each of the others
     * needs its lowercased table in the default schema. A missing table returns false without
     * logging.
     */
    public boolean baseProjectsTablesExist(List<? extends BaseProject> baseProjects) {
        Set<String> tables = getTablesInLowerCase(getDefaultSchema(project));
        for (BaseProject projectToCheck : baseProjects) {
            for (BaseEntity entity : projectToCheck.getEntitiesOf("_MAIN_")) {
                String table = entity.getClearTable();
                if (StringUtils.isBlank(table)) {
                    continue;
                }
                if (!tables.contains(table.toLowerCase())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens with openConnection, not getConnection, so that the raw SQLException reaches the
     * catch; a successful connection is closed at once.
     */
    public boolean dbExists() throws DbmsConnectionException {
        DbProperties mainDbProperties = project.getMainDbProperties();
        try (Connection connection = openConnection(mainDbProperties)) {
            return true;
        } catch (SQLException e) {
            DbType type = project.getMainDbProperties().getType();
            if (type == DbType.UNKNOWN) {
                throw new UnsupportedOperationException("Unsupported database");
            }

            // SQLState 08001 or the missing-alias message is taken to mean the HSQL server is not
            // running, so the server is started and one retry is made. Any other HSQL failure, or
            // a failed retry, throws HsqlConnectionException, so HSQL never yields false.
            if (type == DbType.HSQL) {
                if ("08001".equals(e.getSQLState())
                        || "General error: database alias does not exist".equals(e.getMessage())) {
                    hsqlControl.startServer(mainDbProperties);
                    try (Connection connection = openConnection(mainDbProperties)) {
                        return true;
                    } catch (SQLException e2) {
                        throw new HsqlConnectionException(e2);
                    }
                }
                throw new HsqlConnectionException(e);
            }
            // Only an error that the type recognizes as a missing database gives false.
            if (type.isNonexistentDatabaseException(e)) {
                return false;
            }
            throw new DbmsConnectionException(e);
        }
    }

    private Connection openConnection(DbProperties dbProperties) throws SQLException {
        log.debug("Opening connection to DB: url={}, user={}",
                dbProperties.getUrl(), dbProperties.getUser());
        Properties properties = new Properties();
        properties.setProperty("user", dbProperties.getUser());
        properties.setProperty("password", dbProperties.getPassword());
        // loginTimeout is set only when positive and currentSchema only when non-blank; otherwise
        // the property stays unset.
        int loginTimeout = dbProperties.getType().getLoginTimeout();
        if (loginTimeout > 0) {
            properties.setProperty("loginTimeout", String.valueOf(loginTimeout));
        }
        String currentSchema = dbProperties.getConnectionParam("currentSchema");
        if (StringUtils.isNotBlank(currentSchema)) {
            properties.setProperty("currentSchema", currentSchema);
        }
        return DriverManager.getConnection(dbProperties.getUrl(), properties);
    }

    @Nullable
    public static String getDefaultSchema(StudioProject project) {
        return getDefaultSchema(project.getMainDbProperties());
    }

    @Nullable
    public static String getDefaultSchema(DbProperties dbProperties) {
        return dbProperties.getType().getSchema(dbProperties);
    }

    public static String convertDbIdentifierCase(StudioProject project, String name) {
        return convertDbIdentifierCase(project.getMainDbProperties(), name);
    }

    /**
     * UNKNOWN is rejected; every other type applies its own case rule, which metadata lookups by
     * table name depend on.
     */
    public static String convertDbIdentifierCase(DbProperties dbProperties, String name) {
        DbType type = dbProperties.getType();
        if (type == DbType.UNKNOWN) {
            throw new UnsupportedOperationException("Unsupported database");
        }
        return type.convertDbIdentifierCase(name);
    }

    /**
     * A word counts as reserved if any of the five built-in dialects reserves it, whatever
     * database the project uses. A non-null project also adds the dialects of its custom database
     * types that have a DDL generator.
     */
    public static boolean isReservedKeyword(String str, @Nullable StudioProject project) {
        if (hsqlDialect.isReservedKeyword(str) ||
                postgresDialect.isReservedKeyword(str) ||
                mssqlDialect.isReservedKeyword(str) ||
                oracleDialect.isReservedKeyword(str) ||
                mysqlDialect.isReservedKeyword(str)) {
            return true;
        }
        return project != null && RdbmsStore.getAllRdbms(project).stream()
                .anyMatch(rdbms -> {
                    DbType type = rdbms.getDbProperties().getType();

                    if (!(type instanceof CustomDbType)) {
                        return false;
                    }
                    DdlGenerator ddlGenerator = ((CustomDbType) type).getDdlGenerator();
                    if (ddlGenerator != null && ddlGenerator.getDbDialect().isReservedKeyword(str)) {
                        return true;
                    }
                    return false;
                });
    }

    /**
     * Used for the metadata existence check in getAppliedUpdates.
     */
    public static String getUpdateScriptsTableName(StudioProject project) {
        return convertDbIdentifierCase(project, DB_UPDATES_TABLE);
    }
}
