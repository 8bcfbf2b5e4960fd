package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Before platform 6.0 the Tomcat and IDE settings are ext properties of the allprojects block:
 * ProjectWriter's 5.x writer keeps them there and ProjectParser reads them back from there.
 */
class AllprojectsPropertiesTest {

    /**
     * The block holds only tomcatDir, so any line the writer adds must come after it and before
     * the closing brace.
     */
    static final String BUILD = "allprojects {\n"
            + "    ext.tomcatDir = \"$rootDir/deploy/tomcat\"\n"
            + "}\n";

    @TempDir
    Path dir;

    /**
     * Writes the text as build.gradle in the temporary folder and parses only that script into a
     * new Project.
     */
    private Project parse(CharSequence build) throws Exception {
        Files.writeString(dir.resolve("build.gradle"), build);
        Project project = new Project(dir.toString(), "old", null);
        ProjectParserTest.newParser().parseBuildGradle(project);
        return project;
    }

    @Test
    void writtenPropertiesAreReadBack() throws Exception {
        ProjectWriter.ConfigurationParamsWriterCuba5 writer = new ProjectWriter.ConfigurationParamsWriterCuba5(new AstGenerator());
        StringBuilder contents = new StringBuilder(BUILD);
        writer.updateTomcatPort(contents, "8080");
        writer.updateCopyright(contents, "");
        assertEquals(BUILD, contents.toString(), "defaults and blanks are not written");

        writer.updateTomcatPort(contents, "8081");
        writer.updateCopyright(contents, "Sales Inc.");
        assertTrue(contents.toString().contains("\n    ext.tomcatPort = 8081\n    ext.copyright = '''Sales Inc.'''\n}"),
                contents.toString());
        Project project = parse(contents);
        assertEquals("$rootDir/deploy/tomcat", project.getTomcatPath());
        assertEquals("8081", project.getTomcatPort());
        assertEquals("Sales Inc.", project.getCopyright());

        // Updating an existing port replaces its value. Setting it back to 8080 removes the line
        // altogether, as the first step showed for a port that was never written.
        writer.updateTomcatPort(contents, "8082");
        assertEquals("8082", parse(contents).getTomcatPort());
        writer.updateTomcatPort(contents, "8080");
        assertFalse(contents.toString().contains("tomcatPort"), contents.toString());
    }
}
