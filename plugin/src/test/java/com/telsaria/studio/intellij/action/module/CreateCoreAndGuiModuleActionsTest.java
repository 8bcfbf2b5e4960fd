package com.telsaria.studio.intellij.action.module;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.CommonBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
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
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared actions that create the core and the GUI module, run by the host on a project folder without that
 * module: confirmed with OK (under a display, such as Xvfb's), each writes its module's files from the studio's
 * templates (pm/newProjectCore, pm/newProjectGui), names them where the project reads them and adds the module
 * to settings.gradle and build.gradle (through the host's Groovy PSI); a web module then depends on the GUI module.
 */
@Tag("ide")
@Tag("display")
class CreateCoreAndGuiModuleActionsTest {
    @TempDir
    Path projectDir;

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

    private void module(StringBuilder modules, String name, String content, String source) throws Exception {
        modules.append("      <module filepath=\"$PROJECT_DIR$/.idea/modules/").append(name).append(".iml\" />\n");
        String url = "file://$MODULE_DIR$/../../" + content;
        write(".idea/modules/" + name + ".iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n    <content url=\"" + url + "\">\n"
                + (source == null ? "" : "      <sourceFolder url=\"" + url + source + "\" isTestSource=\"false\" />\n")
                + "    </content>\n  </component>\n</module>\n");
        Files.createDirectories(projectDir.resolve(content));
    }

    /** A project of the given modules, as the Gradle import of its folder leaves it. */
    private PluginHost open(String... names) throws Exception {
        StringBuilder modules = new StringBuilder();
        for (String name : names) {
            module(modules, "app-" + name, "modules/" + name, null);
            module(modules, "app-" + name + "_main", "modules/" + name + "/src", "");
        }
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n" + modules + "    </modules>\n  </component>\n</project>\n");
        // the build scripts in the form of the studio's new-project templates (pm/newProject)
        StringBuilder settings = new StringBuilder("rootProject.name = 'demo'\ndef modulePrefix = 'app'\ninclude(");
        StringBuilder build = new StringBuilder("def modulePrefix = 'app'\n\n");
        StringBuilder configure = new StringBuilder();
        for (String name : names) {
            settings.append(name.equals(names[0]) ? "" : ", ").append("\":${modulePrefix}-").append(name).append('"');
            build.append("def ").append(name).append("Module = project(\":${modulePrefix}-").append(name).append("\")\n");
            configure.append("\nconfigure(").append(name).append("Module) {\n")
                    .append(name.equals("global") ? "" : "    dependencies {\n        compile(globalModule)\n    }\n").append("}\n");
        }
        settings.append(")\n");
        for (String name : names) {
            settings.append("project(\":${modulePrefix}-").append(name)
                    .append("\").projectDir = new File(settingsDir, 'modules/").append(name).append("')\n");
        }
        write("settings.gradle", settings.toString());
        // and the list of all modules that the example project's script configures at once
        configure.append("\nconfigure([").append(String.join("Module, ", names)).append("Module]) {\n    apply(plugin: 'java')\n}\n");
        write("build.gradle", build.append(configure).toString());
        write("modules/global/src/metadata.xml", "<metadata xmlns=\"http://schemas.telsaria.com/cuba/metadata.xsd\">\n"
                + "    <metadata-model root-package=\"com.demo\" namespace=\"demo\"/>\n</metadata>\n");
        if (List.of(names).contains("web")) {
            write("modules/web/web/WEB-INF/web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\">\n    <context-param>\n"
                    + "        <param-name>appPropertiesConfig</param-name>\n"
                    + "        <param-value>classpath:com/demo/web-app.properties</param-value>\n"
                    + "    </context-param>\n</web-app>\n");
            write("modules/web/src/com/demo/web-app.properties", "cuba.webPort = 8080\n");
        }
        PluginHost host = new PluginHost(projectDir, root);
        // what the Gradle import of the project leaves in StudioProject: its group, prefix and platform
        StudioProject studioProject = StudioProject.getInstance(host.getProject());
        studioProject.setArtifactGroup("com.demo");
        studioProject.setModulePrefix("app");
        studioProject.setBaseProjectsGroup(new BaseProjectsGroup("cuba", "7.2.5", "7.2.5", List.of(), List.of(), null));
        return host;
    }

    private static String text(PluginHost host, String path) {
        return ReadAction.compute(() -> PsiManager.getInstance(host.getProject()).findFile(host.findFile(path)).getText());
    }

    /** Runs the declared action and confirms its dialog with OK. */
    private static void runConfirmed(PluginHost host, String action) throws Exception {
        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() -> host.runAction(action, null, -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() ->
                find(dialog.getRootPane(), AbstractButton.class, CommonBundle.getOkButtonText()).doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));
    }

    @Test
    void theCoreModuleIsWrittenWithItsDataSourceAndPersistenceUnit() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        PluginHost host = open("global", "web");

        runConfirmed(host, "CreateCoreModuleAction");

        String appProperties = Files.readString(projectDir.resolve("modules/core/src/com/demo/app.properties"));
        assertTrue(appProperties.contains("cuba.persistenceConfig = +com/demo/persistence.xml"), appProperties);
        assertTrue(Files.readString(projectDir.resolve("modules/core/web/WEB-INF/web.xml"))
                .contains("classpath:com/demo/app.properties"));
        assertTrue(Files.readString(projectDir.resolve("modules/core/web/META-INF/context.xml")).contains("jdbc/CubaDS"));
        assertTrue(Files.exists(projectDir.resolve("modules/global/src/com/demo/persistence.xml")));
        // the persistence unit is named in the project's global properties, the web module's too
        String webProperties = text(host, "modules/web/src/com/demo/web-app.properties");
        assertTrue(webProperties.contains("cuba.persistenceConfig"), webProperties);
        // the module is included in the build scripts
        String settings = text(host, "settings.gradle");
        assertTrue(settings.contains("\":${modulePrefix}-core\")") && settings.contains("'modules/core'"), settings);
        String build = text(host, "build.gradle");
        assertTrue(build.contains("def coreModule = project(\":${modulePrefix}-core\")"), build);
        assertTrue(build.contains("configure(coreModule)"), build);
    }

    @Test
    void theGuiModuleIsWritten() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        PluginHost host = open("global", "core", "web");

        runConfirmed(host, "CreateGuiModuleAction");

        assertTrue(Files.readString(projectDir.resolve("modules/gui/src/com/demo/screens.xml")).contains("<screen-config"));
        // the module is included in the build scripts, and the web module depends on it instead of the global one
        String settings = text(host, "settings.gradle");
        assertTrue(settings.contains("\":${modulePrefix}-gui\")") && settings.contains("'modules/gui'"), settings);
        String build = text(host, "build.gradle");
        assertTrue(build.contains("def guiModule = project(\":${modulePrefix}-gui\")"), build);
        assertTrue(build.contains("configure(guiModule)"), build);
        assertTrue(build.contains("configure([globalModule, coreModule, webModule, guiModule])"), build);
        assertTrue(build.contains("configure(webModule) {\n    dependencies {\n        compile(guiModule)"), build);
    }
}
