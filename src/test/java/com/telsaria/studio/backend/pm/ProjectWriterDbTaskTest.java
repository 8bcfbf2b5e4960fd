/*
 * Checks how ProjectWriter's database-task helpers find, insert and read back properties inside a
 * named task of build.gradle. It also checks how ProjectParser combines those properties with the
 * datasource declared in a core module's context.xml. The helpers work on script text in a
 * StringBuilder. The parser tests write that text to build.gradle in the temp project folder, so
 * the parser reads it from disk.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.ast.AstNode;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ProjectWriter writing properties of the database tasks of build.gradle, which the parser reads back.
 */
class ProjectWriterDbTaskTest {

    /**
     * One createDb task holding a single single-quoted property, which serves as the anchor the
     * inserted property must come before.
     */
    static final String BUILD = "configure(coreModule) {\n"
            + "    task createDb(dependsOn: assembleDbScripts, type: CubaDbCreation) {\n"
            + "        dbms = 'hsql'\n"
            + "    }\n"
            + "}\n";

    @TempDir
    Path dir;

    @Test
    void propertyIsInsertedQuotedAndFoundAgain() {
        ProjectWriter writer = ProjectWriterTest.newWriter(ProjectWriterTest.newProject(dir, "6.9.2"), null);
        StringBuilder contents = new StringBuilder(BUILD);
        // A lookup returns a node whose text is the value without its quotes; a property that is
        // absent gives null.
        assertEquals("hsql", writer.getDbTaskPropertyNode(contents, "createDb", "dbms").getText());
        assertNull(writer.getDbTaskPropertyNode(contents, "createDb", "oracleSystemPassword"));

        // The value contains an apostrophe, so the writer has to use double quotes; the new line
        // lands directly after the task's opening brace, ahead of the existing dbms line.
        writer.createDbTaskPropertyNode(contents, "createDb", "oracleSystemPassword", "it's");
        assertTrue(contents.toString().contains("{\n        oracleSystemPassword = \"it's\"\n        dbms = 'hsql'"),
                contents.toString());
        AstNode written = writer.getDbTaskPropertyNode(contents, "createDb", "oracleSystemPassword");
        assertEquals("it's", written.getText());

        // Naming a task the script lacks leaves the text unchanged and throws nothing.
        writer.createDbTaskPropertyNode(contents, "updateDb", "dbms", "postgres");
        assertFalse(contents.toString().contains("postgres"), "a missing task is left alone");
    }

    @Test
    void parserReadsTheContextResourceAndTheOracleSystemUserOfTheCreateDbTask() throws Exception {
        Project project = ProjectWriterTest.newProject(dir, "6.9.2");
        project.setCore(true);
        StringBuilder contents = new StringBuilder(BUILD);
        // Only the system user comes from build.gradle; the URL, user and password are read from
        // context.xml.
        ProjectWriterTest.newWriter(project, null).createDbTaskPropertyNode(contents, "createDb", "oracleSystemUser", "sysdba");
        Files.writeString(dir.resolve("build.gradle"), contents);
        // context.xml goes under modules/core/web/META-INF of the project folder, where the parser
        // is expected to read it.
        Path metaInf = Files.createDirectories(dir.resolve("modules/core/web/META-INF"));
        // Two resources are declared, and the one named jdbc/CubaDS must be picked even though it
        // comes second.
        Files.writeString(metaInf.resolve("context.xml"), "<Context>\n"
                + "  <Resource name=\"jdbc/OtherDS\" url=\"jdbc:hsqldb:hsql://localhost/other\"/>\n"
                + "  <Resource name=\"jdbc/CubaDS\" url=\"jdbc:oracle:thin:@//db:1521/sales\" username=\"sales\""
                + " password=\"secret\"/>\n</Context>");

        ProjectParserTest.newParser().parseDbProperties(project);
        DbProperties db = project.getMainDbProperties();
        assertEquals("jdbc:oracle:thin:@//db:1521/sales", db.getUrl());
        assertEquals("sales", db.getUser());
        assertEquals("secret", db.getPassword());
        assertEquals("sysdba", db.getSystemUser());
    }

    @Test
    void parserReadsAnMssqlDatabaseNameWithAHyphen() throws Exception {
        Project project = ProjectWriterTest.newProject(dir, "6.9.2");
        project.setCore(true);
        Path metaInf = Files.createDirectories(dir.resolve("modules/core/web/META-INF"));
        Files.writeString(metaInf.resolve("context.xml"), "<Context>\n"
                + "  <Resource name=\"jdbc/CubaDS\" url=\"jdbc:sqlserver://db;databaseName=sales-eu;encrypt=true\""
                + " username=\"sa\" password=\"secret\"/>\n</Context>");

        // No build.gradle exists in this test, yet parsing still fills the main database
        // properties from context.xml alone.
        ProjectParserTest.newParser().parseDbProperties(project);
        DbProperties db = project.getMainDbProperties();
        // The hyphen stays part of the database name, and the rest of the URL from the next
        // semicolon on is kept as connection parameters, leading semicolon included.
        assertEquals("sales-eu", db.getDatabaseName());
        assertEquals(";encrypt=true", db.getConnectionParams());
    }
}
