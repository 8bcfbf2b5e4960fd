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
import com.telsaria.studio.host.ImportedProject;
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
 * The declared actions that create the core, GUI, portal and web toolkit modules, run by the host on a project folder
 * without that module, imported as README's commands import it: confirmed with OK (under a display, such as Xvfb's),
 * each writes its module's files from the studio's templates (pm/newProjectCore, ...), names them where the project
 * reads them and adds the module to settings.gradle's include list, which stays valid, and to build.gradle, with its
 * definition and its configure block (pm/newModule, through the host's Groovy PSI). The import of a project with a
 * core module starts its HSQL server: hold /tmp/hsql9010.lock.
 */
@Tag("ide")
@Tag("display")
class CreateModuleActionsTest {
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

    /** A project of the given modules, with its root package and, with a web module, its web properties. */
    private PluginHost open(String... modules) throws Exception {
        write("modules/global/src/metadata.xml", "<metadata xmlns=\"http://schemas.telsaria.com/cuba/metadata.xsd\">\n"
                + "    <metadata-model root-package=\"com.demo\" namespace=\"demo\"/>\n</metadata>\n");
        write("modules/web/web/WEB-INF/web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\">\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/web-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        write("modules/web/src/com/demo/web-app.properties", "cuba.webPort = 8080\n");
        ImportedProject.write(projectDir, modules);
        return ImportedProject.open(projectDir, root);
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

    /** The build scripts name the module: the include list, comma separated, ends with it; build.gradle defines and configures it. */
    private static void assertInBuildScripts(PluginHost host, String module, String variable) {
        String settings = text(host, "settings.gradle");
        assertTrue(settings.matches("(?s).*\ninclude\\((\":\\$\\{modulePrefix}-[a-z-]+\", )+\":\\$\\{modulePrefix}-" + module
                + "\"\\)\n.*") && settings.contains("new File(settingsDir, 'modules/" + module + "')"), settings);
        String build = text(host, "build.gradle");
        assertTrue(build.contains("def " + variable + " = project(\":${modulePrefix}-" + module + "\")"), build);
        assertTrue(build.contains("configure(" + variable + ") {"), build);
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
        assertInBuildScripts(host, "core", "coreModule");
    }

    @Test
    void theGuiModuleIsWritten() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        PluginHost host = open("global", "core", "web");

        runConfirmed(host, "CreateGuiModuleAction");

        assertTrue(Files.readString(projectDir.resolve("modules/gui/src/com/demo/screens.xml")).contains("<screen-config"));
        assertInBuildScripts(host, "gui", "guiModule");
        // the web module depends on it instead of the global one
        assertTrue(text(host, "build.gradle").contains("configure(webModule) {\n    dependencies {\n        compile(guiModule)"));
    }

    @Test
    void thePortalModuleIsWritten() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        PluginHost host = open("global", "core", "web");

        runConfirmed(host, "CreatePortalModuleAction");

        assertTrue(Files.readString(projectDir.resolve("modules/portal/web/WEB-INF/web.xml")).contains("portal-app.properties"));
        assertInBuildScripts(host, "portal", "portalModule");
    }

    @Test
    void theWebToolkitIsWrittenAndNamedInTheWebProperties() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        PluginHost host = open("global", "core", "web");

        runConfirmed(host, "CreateWebToolkitModuleAction");

        Path widgetSet = projectDir.resolve("modules/web-toolkit/src/com/demo/web/toolkit/ui/AppWidgetSet.gwt.xml");
        assertTrue(Files.exists(widgetSet), "no " + widgetSet);
        String properties = text(host, "modules/web/src/com/demo/web-app.properties");
        assertTrue(properties.contains("cuba.web.widgetSet = com.demo.web.toolkit.ui.AppWidgetSet")
                || properties.contains("cuba.web.widgetSet=com.demo.web.toolkit.ui.AppWidgetSet"), properties);
        assertInBuildScripts(host, "web-toolkit", "webToolkitModule");
    }
}
