/*
 * Each test writes a minimal IDE project folder, adds the given settings.gradle and build.gradle,
 * and imports it through PluginHost. The folder holds one module, a Gradle-named library for
 * cuba-global whose classes folder carries an app-component descriptor, and a local Maven
 * repository listing 7.2.5. A migrator's question is found by comparing open windows before and
 * after, it is continued on the event thread, and the event queue is then drained so queued script
 * edits have run before the scripts are read back through PSI.
 */
package com.telsaria.studio.intellij.ui.pm;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.CommonBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared project components that migrate a project's build scripts once its Gradle import ends (as
 * PluginHost imports the folder): HsqlVersionMigrator offers to raise an old HSQLDB dependency and, continued,
 * writes the new version into build.gradle; ModulePrefixMigrator offers to put the module prefix into a
 * modulePrefix variable and, continued, writes it into build.gradle and settings.gradle; scripts that need
 * neither are left as they are, with no question asked.
 */
@Tag("ide")
@Tag("display")
class ImportMigratorsTest {
    /**
     * Already declares modulePrefix and includes both modules through it, so no module prefix
     * question should follow from it.
     */
    private static final String PREFIXED_SETTINGS = "rootProject.name = 'demo'\ndef modulePrefix = 'app'\n"
            + "include(\":${modulePrefix}-global\", \":${modulePrefix}-core\")\n";

    @TempDir
    Path projectDir;

    /**
     * Parent disposable of each PluginHost, disposed after every test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Creates missing parent folders; Files.write with no options creates the file or truncates an
     * existing one.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** A project folder with the platform among its app components, as PluginHostImportTest writes it, opened and imported. */
    private PluginHost importProject(String settingsGradle, String buildGradle) throws Exception {
        // Points the platform's home path at a folder inside the temporary project directory.
        System.setProperty("idea.home.path", Files.createDirectories(projectDir.resolve(".ide-home")).toString());
        // $MODULE_DIR$ is .idea/modules, so the content root ../.. is the project folder itself.
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        // Named as Gradle names an imported library, for cuba-global 7.2.5, with its classes in
        // lib/cuba-global.
        write(".idea/libraries/Gradle__com_telsaria_cuba_cuba_global_7_2_5.xml", "<component name=\"libraryTable\">\n"
                + "  <library name=\"Gradle: com.telsaria.cuba:cuba-global:7.2.5\">\n    <CLASSES>\n"
                + "      <root url=\"file://$PROJECT_DIR$/lib/cuba-global\" />\n    </CLASSES>\n  </library>\n</component>\n");
        // Found at META-INF/cuba-app-component.xml under the library's classes root; it declares
        // the global module built from the cuba-global artifact.
        write("lib/cuba-global/META-INF/cuba-app-component.xml", "<app-component xmlns=\"http://schemas.telsaria.com/cuba/app-component.xsd\">\n"
                + "    <module name=\"global\">\n        <artifact name=\"cuba-global\"/>\n    </module>\n</app-component>\n");
        // Read through the file:$rootDir/repo repository of the build script; it lists only 7.2.5,
        // the cubaVersion buildGradle sets.
        write("repo/com/telsaria/cuba/cuba-global/maven-metadata-local.xml", "<metadata>\n  <versioning>\n    <versions>\n"
                + "      <version>7.2.5</version>\n    </versions>\n  </versioning>\n</metadata>\n");
        write("settings.gradle", settingsGradle);
        write("build.gradle", buildGradle);
        PluginHost host = new PluginHost(projectDir, root);
        assertTrue(host.importProject(), "the import did not end as imported");
        return host;
    }

    /**
     * modules is inserted right after the buildscript block and dependencies inside
     * configure(coreModule). For example, a jdbc line lands as that block's only dependency.
     */
    private static String buildGradle(String modules, String dependencies) {
        return "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n" + modules
                + "cuba {\n    artifact {\n        group = 'com.demo'\n        version = '0.1'\n    }\n"
                + "    tomcat {\n        dir = \"$project.rootDir/deploy/tomcat\"\n    }\n}\n"
                + "repositories {\n    maven {\n        url \"file:$rootDir/repo\"\n    }\n}\n"
                + "dependencies {\n    appComponent(\"com.telsaria.cuba:cuba-global:$cubaVersion\")\n}\n"
                + "configure(coreModule) {\n    dependencies {\n" + dependencies + "    }\n}\n";
    }

    /**
     * Reads the text the IDE holds for the file, under a read action as PSI access requires.
     */
    private String text(PluginHost host, String path) {
        return ReadAction.compute(() -> PsiManager.getInstance(host.getProject()).findFile(host.findFile(path)).getText());
    }

    /** Continues the question that the import's migrator shows. */
    private static void continueShownQuestion(List<Window> before) throws Exception {
        // Null when no dialog absent from the earlier window list has appeared.
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no question shown");
        // The button is matched by the platform's Continue text; invokeAndWait returns only once
        // the click has run on the event thread.
        SwingUtilities.invokeAndWait(() ->
                find(dialog.getRootPane(), AbstractButton.class, CommonBundle.getContinueButtonText()).doClick());
        waitForEventThread();
    }

    /** Until the event thread has run what the import left to it. */
    private static void waitForEventThread() throws Exception {
        // Twenty rounds with a 100 ms pause each give at least two seconds, so work posted late by
        // the import still gets dispatched.
        for (int i = 0; i < 20; i++) {
            do {
                // An empty runnable returns only after the events queued ahead of it have been
                // dispatched; the loop repeats while more are queued.
                SwingUtilities.invokeAndWait(() -> {
                });
            } while (Toolkit.getDefaultToolkit().getSystemEventQueue().peekEvent() != null);
            Thread.sleep(100);
        }
    }

    @Test
    void raisesTheOldHsqldbVersion() throws Exception {
        // Skips rather than fails when no display is present.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the question needs a display");
        // Taken before the import, since the question appears while it runs.
        List<Window> before = List.of(Window.getWindows());
        // The prefixed settings leave only the old HSQLDB 2.2.9 dependency to migrate.
        PluginHost host = importProject(PREFIXED_SETTINGS, buildGradle("def coreModule = project(\":${modulePrefix}-core\")\n",
                "        jdbc('org.hsqldb:hsqldb:2.2.9')\n"));
        continueShownQuestion(before);

        String text = text(host, "build.gradle");
        assertTrue(text.contains("jdbc('org.hsqldb:hsqldb:2.4.1')"), text);
    }

    @Test
    void movesTheModulePrefixIntoAVariable() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the question needs a display");
        List<Window> before = List.of(Window.getWindows());
        // Literal module paths in both scripts and no modulePrefix variable, so the prefix
        // question is expected.
        PluginHost host = importProject("rootProject.name = 'demo'\ninclude(':app-global', ':app-core')\n",
                buildGradle("def globalModule = project(':app-global')\ndef coreModule = project(':app-core')\n", ""));
        continueShownQuestion(before);

        String buildGradle = text(host, "build.gradle");
        // The variable comes first, followed by a blank line, and the module paths switch to
        // double quotes so that ${modulePrefix} is interpolated.
        assertTrue(buildGradle.contains("def modulePrefix = 'app'\n\ndef globalModule = project(\":${modulePrefix}-global\")\n"
                + "def coreModule = project(\":${modulePrefix}-core\")\n"), buildGradle);
        assertEquals("rootProject.name = 'demo'\ndef modulePrefix = 'app'\n"
                + "include(\":${modulePrefix}-global\", \":${modulePrefix}-core\")\n", text(host, "settings.gradle"));
    }

    @Test
    void leavesScriptsThatNeedNoMigration() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the check needs a display");
        // 2.4.1 is the version the HSQLDB migration writes, and the settings already use
        // modulePrefix, so neither migrator has anything to do.
        String buildGradle = buildGradle("def coreModule = project(\":${modulePrefix}-core\")\n",
                "        jdbc('org.hsqldb:hsqldb:2.4.1')\n");
        List<Window> before = List.of(Window.getWindows());
        PluginHost host = importProject(PREFIXED_SETTINGS, buildGradle);
        // Waits before looking for windows, so that a question queued late would already be
        // showing.
        waitForEventThread();

        // Counts only windows that are showing and were not open before the import.
        assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w.isShowing() && !before.contains(w)), "a question was shown");
        assertEquals(buildGradle, text(host, "build.gradle"));
        assertEquals(PREFIXED_SETTINGS, text(host, "settings.gradle"));
    }
}
