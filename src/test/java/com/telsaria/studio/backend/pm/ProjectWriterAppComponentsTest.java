/*
 * Checks how ProjectWriter adds and removes add-ons in build.gradle text held in a StringBuilder,
 * and that removing them gives back the starting text exactly. The test project's platform version
 * decides where an add-on goes. At 6.9.2 it becomes an appComponent line in the top-level
 * dependencies block. At 6.4.3 it becomes a classpath line in the buildscript dependencies block.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.ComponentBaseProject;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ProjectWriter adding and removing app components (add-ons) in build.gradle.
 */
class ProjectWriterAppComponentsTest {

    /**
     * The script has both possible targets, a buildscript classpath entry and one existing
     * appComponent, so either placement has a line to follow.
     */
    static final String BUILD_6_5 = "buildscript {\n"
            + "    dependencies {\n"
            + "        classpath \"com.telsaria.gradle:cuba-plugin:$cubaVersion\"\n"
            + "    }\n"
            + "}\n"
            + "dependencies {\n"
            + "    appComponent(\"com.telsaria.cuba:cuba-global:$cubaVersion\")\n"
            + "}\n";

    @TempDir
    Path dir;

    /**
     * Builds a fresh one-element list on each call, so the add and the remove each get their own;
     * the presentation GAV is the text the assertions look for.
     */
    private static List<BaseProject> reports() {
        ComponentBaseProject reports = new ComponentBaseProject();
        reports.setName("reports");
        reports.setPresentationGav("com.acme:reports-global:1.2");
        reports.addBaseModule("global", "reports-global");
        return Collections.singletonList(reports);
    }

    @Test
    void appComponentIsAddedAfterTheLastOneAndRemovedAgain() {
        ProjectWriter writer = ProjectWriterTest.newWriter(ProjectWriterTest.newProject(dir, "6.9.2"), null);
        StringBuilder contents = new StringBuilder(BUILD_6_5);

        writer.addAppComponentsInBuildGradle(reports(), contents);
        // The new line follows the last existing appComponent, and the block's closing brace comes
        // right after it.
        assertTrue(contents.toString().contains("    appComponent(\"com.telsaria.cuba:cuba-global:$cubaVersion\")\n"
                + "    appComponent(\"com.acme:reports-global:1.2\")\n}"), contents.toString());

        // Removing the same add-on must restore the exact starting text, trailing newline and
        // closing brace included.
        writer.removeAppComponentsInBuildGradle(reports(), contents, true);
        assertEquals(BUILD_6_5, contents.toString());
    }

    @Test
    void beforePlatform65ComponentsAreBuildscriptClasspathEntries() {
        ProjectWriter writer = ProjectWriterTest.newWriter(ProjectWriterTest.newProject(dir, "6.4.3"), null);
        StringBuilder contents = new StringBuilder(BUILD_6_5);

        writer.addAppComponentsInBuildGradle(reports(), contents);
        // Before 6.5 the add-on is placed right after the plugin classpath line, with the same
        // indentation.
        assertTrue(contents.toString().contains("cuba-plugin:$cubaVersion\"\n        classpath \"com.acme:reports-global:1.2\"\n"),
                contents.toString());
        writer.removeAppComponentsInBuildGradle(reports(), contents, false);
        assertEquals(BUILD_6_5, contents.toString());

        StringBuilder noDependencies = new StringBuilder("cuba {\n}\n");
        // A script with no dependencies block offers no place to insert, and the add is expected
        // to throw a RuntimeException.
        assertThrows(RuntimeException.class, () -> writer.addAppComponentsInBuildGradle(reports(), noDependencies));
    }
}
