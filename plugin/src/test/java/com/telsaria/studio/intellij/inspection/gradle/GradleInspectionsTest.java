/*
 * JUnit 5 checks the build-script inspections that the host runs over a temporary project folder.
 * Each test writes build.gradle from the one shared script, plus a single-WAR web.xml whose
 * appComponents parameter varies. It then builds a PluginHost tied to the per-test Disposable root
 * and compares the full, ordered list of reported problems. The root is disposed after every test.
 */
package com.telsaria.studio.intellij.inspection.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The build scripts' inspections that plugin.xml declares for Groovy files, run by the host over a project's
 * build.gradle: an app component of the top-level dependencies that the single WAR's web.xml does not declare,
 * and an uber JAR's logback configuration file that the project does not hold, are reported; once web.xml
 * declares the component and the file is there, nothing is.
 */
@Tag("ide")
class GradleInspectionsTest {
    /**
     * The addon's appComponent is the script's third line and logbackConfigurationFile its
     * twelfth, and the expected problems cite those numbers, so adding or removing a line here
     * shifts every expectation.
     */
    private static final String BUILD_GRADLE = "dependencies {\n"
            + "    appComponent('com.telsaria.cuba:cuba-global:7.2.5')\n"
            + "    appComponent('com.demo.addon:addon-global:1.0')\n"
            + "}\n\n"
            + "task buildWar(type: CubaWarBuilding) {\n"
            + "    singleWar = true\n"
            + "    webXmlPath = 'modules/web/web/WEB-INF/single-war-web.xml'\n"
            + "}\n\n"
            + "task buildUberJar(type: CubaUberJarBuilding) {\n"
            + "    logbackConfigurationFile = 'etc/uber-jar-logback.xml'\n"
            + "}\n";

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, and the host opens it as the
     * project root.
     */
    @TempDir
    Path projectDir;

    /**
     * JUnit creates a new instance for each test method, so every test gets its own root.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Disposing the root also disposes everything registered under it, so a test's host does
        // not outlive its folder.
        Disposer.dispose(root);
    }

    /**
     * The path is resolved against the project folder and missing parents such as WEB-INF are
     * created first; the text is written as UTF-8 and replaces any earlier file.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The value goes into the appComponents context parameter at the path that the script's
     * webXmlPath names, and the tests pass group names separated by spaces.
     */
    private void writeWebXml(String appComponents) throws Exception {
        write("modules/web/web/WEB-INF/single-war-web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\">\n"
                + "    <context-param>\n        <param-name>appComponents</param-name>\n"
                + "        <param-value>" + appComponents + "</param-value>\n    </context-param>\n</web-app>\n");
    }

    @Test
    void reportsUndeclaredAppComponentsAndAMissingLogbackFile() throws Exception {
        write("build.gradle", BUILD_GRADLE);
        // Only the platform's group is declared, so the addon line is reported, by two inspections
        // with one message; no logback file exists, so the twelfth line is reported too.
        writeWebXml("com.telsaria.cuba");

        List<String> problems = new PluginHost(projectDir, root).runInspections("build.gradle");

        // The lists are compared in order, so the two entries on the same line must also keep this
        // order.
        assertEquals(List.of(
                "build.gradle:3: AppComponentBuild: App Component must be declared in the 'modules/web/web/WEB-INF/single-war-web.xml'",
                "build.gradle:3: AppComponentIsNotDeclaredInWebXml: App Component must be declared in the 'modules/web/web/WEB-INF/single-war-web.xml'",
                "build.gradle:12: UberJarLogbackBuild: File is not found"), problems);
    }

    @Test
    void reportsNothingOnACorrectBuildScript() throws Exception {
        write("build.gradle", BUILD_GRADLE);
        // Declaring both groups and creating the logback file at the scripted path leaves neither
        // inspection anything to report.
        writeWebXml("com.telsaria.cuba com.demo.addon");
        write("etc/uber-jar-logback.xml", "<configuration/>\n");

        assertEquals(List.of(), new PluginHost(projectDir, root).runInspections("build.gradle"));
    }
}
