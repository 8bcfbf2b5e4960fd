/*
 * Runs the 7.2 migrator directly, with no dialog, on build script texts and compares the rewritten
 * text. migrate opens the host on its first call in a test; later calls replace the build.gradle
 * document in place, so one test can migrate several scripts against the same project. Every
 * script starts with IMPORTED, which the import needs. The helper asserts that this head survives
 * and returns only the part after it. The web.xml test writes its file before the first migrate
 * call, so the opened project already contains it.
 */
package com.telsaria.studio.intellij.ui.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared 7.2 migrator (CUBA.migrator) on a project's build script, as the host parses it: a 7.1 script
 * loses the Tomcat dir setting (and the tomcat block it leaves empty) and the WAR's appHome, its cleanConf task
 * is rewritten for the module prefix, and the three modules' configuration gets the JUnit 5 dependencies and
 * platform; a script that has none of these stays as it was.
 */
@Tag("ide")
class Migrator_7_2Test {
    /**
     * Fixed head of each script, with platform 7.1.3, a file repository and the global component.
     * Stripping it leaves the assertions only the part under test.
     */
    private static final String IMPORTED = "buildscript {\n    ext.cubaVersion = '7.1.3'\n}\n\n"
            + "repositories {\n    maven {\n        url \"file:$rootDir/repo\"\n    }\n}\n\n"
            + "dependencies {\n    appComponent(\"com.telsaria.cuba:cuba-global:$cubaVersion\")\n}\n\n";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Null until the first migrate call; JUnit creates a new instance for each test method, so
     * each test opens its own host.
     */
    private PluginHost host;

    /** The migrated script, after what the import reads: the platform (7.1.3) and its repository. */
    private String migrate(String buildGradle) throws Exception {
        if (host == null) {
            // First call: the full script goes to disk before the import, because open reads it
            // from there.
            Files.write(projectDir.resolve("build.gradle"), (IMPORTED + buildGradle).getBytes(StandardCharsets.UTF_8));
            ImportedProject.write(projectDir, "global");
            host = ImportedProject.open(projectDir, root);
        } else {
            // replaces the imported script: a 7.2 script names no Tomcat dir, whose default only the platform's Gradle
            // plug-in gives, so the host does not import it
            Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(host.findFile("build.gradle")));
            // setText and commitDocument run in one write command so the PSI that the migrator
            // reads matches the new text; without the commit it would still hold the previous
            // script.
            WriteCommandAction.runWriteCommandAction(host.getProject(), () -> {
                document.setText(IMPORTED + buildGradle);
                PsiDocumentManager.getInstance(host.getProject()).commitDocument(document);
            });
        }
        Project project = host.getProject();
        // Takes the first registered migrator whose target is "7.2"; if none is registered,
        // orElseThrow fails the test with NoSuchElementException.
        Migrator migrator = Arrays.stream(Migrator.CUBA_MIGRATOR.getExtensions())
                .filter(m -> "7.2".equals(m.getTargetVersion())).findFirst().orElseThrow();

        // The test requires a null return for both scripts, with an empty option map.
        assertNull(migrator.migrate(project, "7.2.0", Map.of()));
        String migrated = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(host.findFile("build.gradle")).getText());
        assertTrue(migrated.startsWith(IMPORTED), migrated);
        // For example, if the migrated text is IMPORTED + "cuba {...}", the caller gets "cuba
        // {...}".
        return migrated.substring(IMPORTED.length());
    }

    @Test
    void migratesA71BuildScriptAndLeavesA72OneAsItIs() throws Exception {
        // A 7.1-style script: a tomcat dir, JUnit 4 in the three-module configure block, a
        // doLast-based cleanConf under coreModule, and appHome on buildWar.
        String migrated = migrate("cuba {\n    artifact {\n        group = 'com.demo'\n    }\n"
                + "    tomcat {\n        dir = \"$project.rootDir/deploy/tomcat\"\n    }\n}\n\n"
                + "configure([globalModule, coreModule, webModule]) {\n    dependencies {\n"
                + "        testCompile('junit:junit:4.12')\n    }\n}\n\n"
                + "configure(coreModule) {\n    task cleanConf(description: 'Cleans up conf directory') {\n"
                + "        doLast {\n            delete \"$cuba.appHome/app-core/conf\"\n        }\n    }\n}\n\n"
                + "task buildWar(type: CubaWarBuilding) {\n    appHome = '../app_home'\n    singleWar = false\n}\n");
        // No "tomcat" remains anywhere, which proves that both the dir line and the block it
        // emptied are gone.
        assertFalse(migrated.contains("tomcat"), migrated);
        // "appHome =" with its spaces matches only the removed WAR assignment, not the
        // "$cuba.appHome" still used by cleanConf.
        assertFalse(migrated.contains("appHome ="), migrated);
        // cleanConf becomes a Delete-typed task with no doLast, and its path has app-core replaced
        // by ${modulePrefix}-core.
        assertTrue(migrated.contains("task cleanConf(description: 'Cleans up conf directory', type: Delete) {\n"
                + "    delete \"$cuba.appHome/${modulePrefix}-core/conf\"\n}"), migrated);
        // The existing JUnit 4 dependency is kept beside the new ones.
        assertTrue(migrated.contains("testCompile('junit:junit:4.12')\n"), migrated);
        // The api, engine and vintage engine are added at 5.5.2, in that order and one per line.
        assertTrue(migrated.contains("testCompile('org.junit.jupiter:junit-jupiter-api:5.5.2')\n"
                + "testCompile('org.junit.jupiter:junit-jupiter-engine:5.5.2')\n"
                + "testCompile('org.junit.vintage:junit-vintage-engine:5.5.2')\n"), migrated);
        // The test block with useJUnitPlatform closes just before the configure block's final
        // brace.
        assertTrue(migrated.contains("test {\n        useJUnitPlatform()\n    }\n}"), migrated);

        // An already-7.2 script; this second call reuses the open host and only swaps the document
        // text.
        String current = "cuba {\n    artifact {\n        group = 'com.demo'\n    }\n}\n\n"
                + "task buildWar(type: CubaWarBuilding) {\n    singleWar = false\n}\n";
        // An exact match proves that the migrator changes nothing when none of its targets is
        // present.
        assertEquals(current, migrate(current));
    }

    @Test
    void dropsAppCorePropertiesFromTheCoreWebXml() throws Exception {
        // Written before migrate opens the host, so the import sees the core module's web.xml.
        Path webXml = projectDir.resolve("modules/core/web/WEB-INF/web.xml");
        Files.createDirectories(webXml.getParent());
        Files.write(webXml, ("<web-app>\n    <context-param>\n        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/app.properties,file:${app.home}/app-core.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n").getBytes(StandardCharsets.UTF_8));
        // A minimal script; only its side effect on web.xml is checked.
        migrate("cuba {\n    tomcat {\n        dir = \"$project.rootDir/deploy/tomcat\"\n    }\n}\n");
        String migrated = ReadAction.compute(() -> PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("modules/core/web/WEB-INF/web.xml")).getText());
        // The file:${app.home}/app-core.properties entry and its separating comma are removed, and
        // the classpath entry stays.
        assertTrue(migrated.contains("<param-value>classpath:com/demo/app.properties</param-value>"), migrated);
    }
}
