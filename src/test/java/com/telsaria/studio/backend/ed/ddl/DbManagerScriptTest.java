/*
 * Runs DbManager against an in-memory HSQLDB database named after each test's temporary directory.
 * A script separated by ^ and a semicolon-separated one passed with true both apply all their
 * statements. A failing statement is named in the exception while earlier ones stay applied, and
 * read-only mode blocks connections. getAppliedUpdates returns the file names recorded in
 * SYS_DB_CHANGELOG.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** DbManager runs scripts and reads the changelog on the project's main database, here an in-memory HSQLDB. */
class DbManagerScriptTest {

    @TempDir
    Path dir;

    /**
     * setUp replaces these fields before every test, so read-only mode set in one test never
     * reaches another.
     */
    Config config;
    DbManager dbManager;
    DbProperties db;

    @BeforeEach
    void setUp() {
        DdlTestModel model = new DdlTestModel(dir);
        db = model.project.getMainDbProperties();
        // HSQLDB shares an in-memory database among connections that use the same name in one JVM;
        // each temporary directory name differs, so each test starts empty.
        db.setUrl("jdbc:hsqldb:mem:" + dir.getFileName());
        config = new Config();
        dbManager = new DbManager(model.project, config, null);
    }

    private int count(String table) throws SQLException {
        // Each call opens its own connection and closes it together with the result set.
        try (Connection c = dbManager.getConnection(); ResultSet rs = c.createStatement().executeQuery("select count(*) from " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void scriptsRunStatementByStatementAndNameTheOneThatFails() throws Exception {
        assertTrue(dbManager.dbExists());
        // The ^ separates statements and the comment line between them runs nothing, so the first
        // insert leaves one row.
        dbManager.executeScript(db, "create table T1 (ID int)^\n-- a note\n^insert into T1 values (1)^", false);
        // Passed with true, the semicolon-separated script adds rows 2 and 3, so T1 holds three.
        dbManager.executeScript(db, "insert into T1 values (2);\ninsert into T1 values (3);", true);
        assertEquals(3, count("T1"));

        SQLException e = assertThrows(SQLException.class,
                () -> dbManager.executeScript(db, "insert into T1 values (4)^\ninsert into NO_SUCH_TABLE values (5)^", false));
        // The message begins with a fixed prefix, then the failing statement without its ^, then a
        // newline.
        assertTrue(e.getMessage().startsWith(">> The statement is executed: insert into NO_SUCH_TABLE values (5)\n"), e.getMessage());
        // Four rows: the insert of 4 ran and stayed after the missing table stopped the script, so
        // the script is not rolled back as a whole.
        assertEquals(4, count("T1"), "statements before the failing one stay applied");
    }

    @Test
    void readOnlyModeOpensNoConnectionAndABlankScriptNeedsNone() throws Exception {
        config.setReadOnlyMode(true);
        // A blank script returns without error even though no connection may be opened.
        dbManager.executeScript(db, " \n", false);
        // In read-only mode getConnection itself refuses with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> dbManager.getConnection());
    }

    @Test
    void mysqlAccessDeniedIsNoMissingDatabase() {
        // Both exceptions share SQL state 42000; only vendor code 1049 counts as a missing
        // database, so 1044 must not.
        assertTrue(DbType.MYSQL.isNonexistentDatabaseException(new SQLException("Unknown database 'demo'", "42000", 1049)));
        assertFalse(DbType.MYSQL.isNonexistentDatabaseException(
                new SQLException("Access denied for user 'demo'@'%' to database 'demo'", "42000", 1044)),
                "same SQL state, but the database exists");
    }

    @Test
    void appliedUpdatesAreTheChangelogsFileNames() throws Exception {
        // Before the changelog table exists the call returns an empty collection rather than
        // failing.
        assertEquals(Set.of(), Set.copyOf(dbManager.getAppliedUpdates()), "no changelog table yet");
        dbManager.executeScript(db, "create table SYS_DB_CHANGELOG (SCRIPT_NAME varchar(300))^", false);
        try (Connection c = dbManager.getConnection();
             PreparedStatement insert = c.prepareStatement("insert into SYS_DB_CHANGELOG values (?)")) {
            // One recorded name carries a path and one does not; the result drops the path prefix,
            // so both come back as bare file names.
            for (String name : new String[]{"hsql/update/demo/01.sql", "02.sql"}) {
                insert.setString(1, name);
                insert.executeUpdate();
            }
        }
        assertEquals(Set.of("01.sql", "02.sql"), Set.copyOf(dbManager.getAppliedUpdates()));
    }
}
