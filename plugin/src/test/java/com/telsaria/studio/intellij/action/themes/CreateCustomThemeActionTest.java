/*
 * Tests custom theme creation on a project it builds by hand, not through ImportedProject. The
 * test writes .idea module files, a library table whose classes folder holds a CUBA app-component
 * descriptor, a local Maven repository, and both Gradle scripts, then imports them with
 * PluginHost.importProject. It takes the create action as the second child of the themes group and
 * runs it on a pool thread. Meanwhile the test thread names the theme in the first dialog, clicks
 * OK, and confirms the second dialog. It then checks the theme files, the tasks added to
 * build.gradle and the web properties.
 */
package com.telsaria.studio.intellij.action.themes;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.CommonBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared themes group's custom theme creation, run by the host on an imported project folder with core,
 * global and web modules: a theme name given in its dialog (under a display, such as Xvfb's), OK and the
 * confirmation write the theme's folder in the web module from the studio's template (pm/newCustomTheme), add
 * the theme tasks to the web module's block of build.gradle (through the host's Groovy PSI) and name the theme and
 * its config in the web module's app properties (the file its web.xml names).
 */
@Tag("ide")
@Tag("display")
class CreateCustomThemeActionTest {
    @TempDir
    Path projectDir;

    /**
     * Parent disposable for the host; tearDown disposes it after each test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds a module entry to the modules.xml buffer and writes the matching .iml under
     * .idea/modules. $MODULE_DIR$/../../ climbs back to the project folder, so content is relative
     * to it. For example, "modules/web/src" gets a non-test sourceFolder, while "modules/web" gets
     * only a content root.
     */
    private void module(StringBuilder modules, String name, String content) throws Exception {
        modules.append("      <module filepath=\"$PROJECT_DIR$/.idea/modules/").append(name).append(".iml\" />\n");
        write(".idea/modules/" + name + ".iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n    <content url=\"file://$MODULE_DIR$/../../" + content + "\">\n"
                + (content.endsWith("/src") ? "      <sourceFolder url=\"file://$MODULE_DIR$/../../" + content
                + "\" isTestSource=\"false\" />\n" : "") + "    </content>\n  </component>\n</module>\n");
        // Creates the content root on disk. For the empty content of the root module this is the
        // project folder itself, which already exists.
        Files.createDirectories(projectDir.resolve(content));
    }

    private String text(PluginHost host, String path) {
        return ReadAction.compute(() -> PsiManager.getInstance(host.getProject()).findFile(host.findFile(path)).getText());
    }

    @Test
    void writesTheThemeNamedInItsDialog() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // Points idea.home.path at a folder inside the temporary directory. Nothing here clears
        // it, so it stays set for later tests in the same JVM.
        System.setProperty("idea.home.path", Files.createDirectories(projectDir.resolve(".ide-home")).toString());
        StringBuilder modules = new StringBuilder();
        // Empty content makes the demo module's content root the project folder.
        module(modules, "demo", "");
        // Each name yields two modules, for example app-web with content modules/web and
        // app-web_main with sources modules/web/src. That gives seven modules with demo.
        for (String name : new String[]{"core", "global", "web"}) {
            module(modules, "app-" + name, "modules/" + name);
            module(modules, "app-" + name + "_main", "modules/" + name + "/src");
        }
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n" + modules + "    </modules>\n  </component>\n</project>\n");
        // The library's classes root is lib/cuba-global, where the next file puts the
        // app-component descriptor.
        write(".idea/libraries/Gradle__com_telsaria_cuba_cuba_global_7_2_5.xml", "<component name=\"libraryTable\">\n"
                + "  <library name=\"Gradle: com.telsaria.cuba:cuba-global:7.2.5\">\n    <CLASSES>\n"
                + "      <root url=\"file://$PROJECT_DIR$/lib/cuba-global\" />\n    </CLASSES>\n  </library>\n</component>\n");
        write("lib/cuba-global/META-INF/cuba-app-component.xml", "<app-component xmlns=\"http://schemas.telsaria.com/cuba/app-component.xsd\">\n"
                + "    <module name=\"global\">\n        <artifact name=\"cuba-global\"/>\n    </module>\n</app-component>\n");
        // The repository path matches build.gradle's maven url file:$rootDir/repo, and its one
        // version matches cubaVersion 7.2.5.
        write("repo/com/telsaria/cuba/cuba-global/maven-metadata-local.xml", "<metadata>\n  <versioning>\n    <versions>\n"
                + "      <version>7.2.5</version>\n    </versions>\n  </versioning>\n</metadata>\n");
        // The prefix 'app' matches the app-core, app-global and app-web module names written
        // above.
        write("settings.gradle", "rootProject.name = 'demo'\ndef modulePrefix = 'app'\n"
                + "include(\":${modulePrefix}-global\", \":${modulePrefix}-core\", \":${modulePrefix}-web\")\n");
        // The configure(webModule) block at the end is where the theme tasks are expected to land.
        String buildGradle = "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n"
                + "def modulePrefix = 'app'\ndef globalModule = project(\":${modulePrefix}-global\")\n"
                + "def coreModule = project(\":${modulePrefix}-core\")\ndef webModule = project(\":${modulePrefix}-web\")\n"
                + "cuba {\n    artifact {\n        group = 'com.demo'\n        version = '0.1'\n    }\n"
                + "    tomcat {\n        dir = \"$project.rootDir/deploy/tomcat\"\n    }\n}\n"
                + "repositories {\n    maven {\n        url \"file:$rootDir/repo\"\n    }\n}\n"
                + "dependencies {\n    appComponent(\"com.telsaria.cuba:cuba-global:$cubaVersion\")\n}\n"
                + "configure(webModule) {\n    dependencies {\n        compile(globalModule)\n    }\n}\n";
        write("build.gradle", buildGradle);
        write("modules/global/src/metadata.xml", "<metadata xmlns=\"http://schemas.telsaria.com/cuba/metadata.xsd\">\n"
                + "    <metadata-model root-package=\"com.demo\" namespace=\"demo\"/>\n</metadata>\n");
        // web.xml names web-app.properties through appPropertiesConfig; that is the file the theme
        // properties are asserted in.
        write("modules/web/web/WEB-INF/web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\">\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/web-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        write("modules/web/src/com/demo/web-app.properties", "cuba.webPort = 8080\n");
        // Imports directly; importProject returns whether the import ended as imported.
        PluginHost host = new PluginHost(projectDir, root);
        assertTrue(host.importProject(), "the import did not end as imported");
        Project project = host.getProject();
        // Answers only the project key; every other data id gets null.
        DataContext context = dataId -> CommonDataKeys.PROJECT.is(dataId) ? project : null;
        AnAction group = ActionManager.getInstance().getAction("CubaThemesGroup");
        // The cast assumes the registered group is a CubaThemesGroup. Index 1 of its children is
        // taken as the create action.
        AnAction create = ((CubaThemesGroup) group).getChildren(
                AnActionEvent.createFromAnAction(group, null, ActionPlaces.UNKNOWN, context))[1];

        List<Window> before = List.of(Window.getWindows());
        // performIfEnabled's boolean becomes the future's result, checked after both dialogs are
        // answered.
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() -> ActionManager.performIfEnabled(create,
                AnActionEvent.createFromAnAction(create, null, ActionPlaces.UNKNOWN, context)));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        // The name mytheme sets the folder and file names asserted below.
        SwingUtilities.invokeAndWait(() -> find(dialog.getContentPane(), JTextField.class, null).setText("mytheme"));
        // Windows open now, the first dialog among them, so the confirmation is the next new one.
        List<Window> shown = List.of(Window.getWindows());
        // invokeLater, not invokeAndWait, so this thread does not wait on a click whose handling
        // opens the confirmation that this thread must answer next.
        SwingUtilities.invokeLater(() -> find(dialog.getRootPane(), AbstractButton.class, CommonBundle.getOkButtonText()).doClick());
        // the theme's creation is confirmed
        JDialog confirm = shownDialog(shown);
        assertNotNull(confirm, "no confirmation shown");
        SwingUtilities.invokeAndWait(() -> find(confirm.getRootPane(), AbstractButton.class, CommonBundle.getOkButtonText()).doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        // With the name mytheme, the folder holds styles.scss, mytheme.scss and
        // mytheme-defaults.scss.
        for (String file : new String[]{"styles.scss", "mytheme.scss", "mytheme-defaults.scss"}) {
            assertTrue(Files.exists(projectDir.resolve("modules/web/themes/mytheme/" + file)), file);
        }
        // The root package com.demo from metadata.xml puts the theme properties under
        // com/demo/web.
        assertTrue(Files.exists(projectDir.resolve("modules/web/src/com/demo/web/mytheme-theme.properties")));
        String written = text(host, "build.gradle");
        assertTrue(written.contains("task buildScssThemes(type: CubaWebScssThemeCreation)"), written);
        assertTrue(written.contains("task themesJar(type: Jar)"), written);
        String properties = text(host, "modules/web/src/com/demo/web-app.properties");
        assertTrue(properties.contains("cuba.web.theme=mytheme"), properties);
        // The + prefix and the path match the theme properties file checked above.
        assertTrue(properties.contains("cuba.themeConfig=+/com/demo/web/mytheme-theme.properties"), properties);
    }
}
