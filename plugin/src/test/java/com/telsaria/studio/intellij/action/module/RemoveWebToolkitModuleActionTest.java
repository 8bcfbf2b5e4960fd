/*
 * Checks the web toolkit removal action from start to finish. The test lays out a web module whose
 * web.xml names its app properties, which set a widget set, imports the project, and starts the
 * action on a pool thread. The test thread then finds the new dialog and clicks OK, and waits for
 * the action's result. Last, it reads the folder from disk and the edited files as PSI text.
 */
package com.telsaria.studio.intellij.action.module;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * The declared action that removes the web toolkit module, run by the host on an imported project folder with a
 * web module and a web toolkit (hold /tmp/hsql9010.lock: its core's HSQL server starts): confirmed with OK (under a
 * display, such as Xvfb's), it deletes the module's folder, takes cuba.web.widgetSet out of the web module's
 * properties and the module out of settings.gradle's include list.
 */
@Tag("ide")
@Tag("display")
class RemoveWebToolkitModuleActionTest {
    @TempDir
    Path projectDir;

    /**
     * Passed to ImportedProject.open as the parent disposable. JUnit creates a new instance for
     * each test, so each test gets its own root, and tearDown disposes it.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Creates the parent folders first, so nested paths such as modules/web/web/WEB-INF can be
     * written into an empty temporary folder.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void deletesTheModuleAndItsWidgetSetProperty() throws Exception {
        // With no display the test is skipped, not failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        write("modules/web/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/web-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        // The widgetSet line should be removed. The webPort line is a control that must survive,
        // which is checked below.
        write("modules/web/src/com/demo/web-app.properties", "cuba.webPort = 8080\n"
                + "cuba.web.widgetSet = com.demo.web.toolkit.ui.AppWidgetSet\n");
        // Gives the toolkit module a folder on disk, whose deletion is asserted after the run.
        write("modules/web-toolkit/src/com/demo/web/toolkit/ui/AppWidgetSet.gwt.xml", "<module/>\n");
        // Listing web-toolkit makes settings.gradle include four modules, so the final assertion
        // can expect three.
        ImportedProject.write(projectDir, "global", "core", "web", "web-toolkit");
        PluginHost host = ImportedProject.open(projectDir, root);

        // Windows open before the run, so that shownDialog can pick out the one the action opens.
        List<Window> before = List.of(Window.getWindows());
        // Runs the action off the test thread, leaving this thread free to answer its dialog.
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("RemoveWebToolkitModuleAction", null, -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        // Clicks the button labelled with the platform's OK text, on the event dispatch thread.
        SwingUtilities.invokeAndWait(() ->
                find(dialog.getRootPane(), AbstractButton.class, CommonBundle.getOkButtonText()).doClick());
        // The action must report true within 30 seconds; a false result or a timeout fails the
        // test.
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        assertFalse(Files.exists(projectDir.resolve("modules/web-toolkit")));
        // Reads the file's text as the IDE holds it, under a read action as PSI access needs.
        String properties = ReadAction.compute(() -> PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("modules/web/src/com/demo/web-app.properties")).getText());
        assertFalse(properties.contains("cuba.web.widgetSet"), properties);
        assertTrue(properties.contains("cuba.webPort"), properties);
        String settings = ReadAction.compute(() -> PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("settings.gradle")).getText());
        // The exact line, newline included, shows that the toolkit entry is gone and the list
        // closes with no trailing comma.
        assertTrue(settings.contains("include(\":${modulePrefix}-global\", \":${modulePrefix}-core\", \":${modulePrefix}-web\")\n"), settings);
    }
}
