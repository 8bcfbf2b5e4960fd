package com.telsaria.studio.intellij.action.module;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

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
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared front module actions, on a project folder whose modules (core, global, web) have no front
 * module, imported as README's commands import it (hold /tmp/hsql9010.lock: its core module's HSQL server
 * starts): the create action is offered and the remove action is not. Confirmed with OK and the
 * client chosen (under a display, such as Xvfb's), it writes the front module's files from the studio's
 * templates (pm/newProjectFront) and names the module in settings.gradle and build.gradle, whose front
 * configure block gets the client's Node settings; the front generator, which Gradle installs and Node runs,
 * stays outside (the host runs no Gradle).
 */
@Tag("ide")
class CreateFrontModuleActionTest {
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

    private boolean offered(String actionId, Project project) {
        AnAction action = ActionManager.getInstance().getAction(actionId);
        DataContext context = dataId -> CommonDataKeys.PROJECT.is(dataId) ? project : null;
        AnActionEvent event = AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, context);
        action.update(event);
        return event.getPresentation().isEnabledAndVisible();
    }

    /** A project of the core, global and web modules, imported as README's commands import it. */
    private PluginHost open() throws Exception {
        write("modules/global/src/metadata.xml", "<metadata xmlns=\"http://schemas.telsaria.com/cuba/metadata.xsd\">\n"
                + "    <metadata-model root-package=\"com.demo\" namespace=\"demo\"/>\n</metadata>\n");
        ImportedProject.write(projectDir, "global", "core", "web");
        return ImportedProject.open(projectDir, root);
    }

    @Test
    void offersToCreateTheFrontModuleOfAProjectWithoutOne() throws Exception {
        PluginHost host = open();

        assertTrue(offered("CreateFrontModuleAction", host.getProject()));
        assertFalse(offered("RemoveFrontModuleAction", host.getProject()));
        assertFalse(offered("CreateWebModuleAction", host.getProject()));
    }

    @Test
    @Tag("display")
    void createsTheFrontModule() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialogs need a display");
        // without Node on the PATH the action first asks whether Gradle is to download it
        assumeTrue(Stream.of(System.getenv("PATH").split(":")).anyMatch(dir -> Files.isExecutable(Paths.get(dir, "node"))));
        PluginHost host = open();

        List<Window> before = new ArrayList<>(List.of(Window.getWindows()));
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() -> host.runAction("CreateFrontModuleAction", null, -1));
        // the confirmation, then the client (React, the first, chosen)
        for (int i = 0; i < 2; i++) {
            JDialog dialog = shownDialog(before);
            assertNotNull(dialog, "no dialog shown");
            before.add(dialog);
            SwingUtilities.invokeLater(() -> find(dialog.getRootPane(), AbstractButton.class, CommonBundle.getOkButtonText()).doClick());
        }
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        String generation = Files.readString(projectDir.resolve("modules/front/generation/package.json"));
        assertTrue(generation.contains("\"@cuba-platform/front-generator\""), generation);
        String settings = text(host, "settings.gradle");
        assertTrue(settings.contains("include(\":${modulePrefix}-global\", \":${modulePrefix}-core\", \":${modulePrefix}-web\", "
                + "\":${modulePrefix}-front\")\n") && settings.contains("'modules/front'"), settings);
        String build = text(host, "build.gradle");
        assertTrue(build.contains("def frontModule = project(\":${modulePrefix}-front\")"), build);
        assertTrue(build.contains("configure(frontModule) {\n    node {\n        download = false\n    }\n}"), build);
    }

    private static String text(PluginHost host, String path) {
        return ReadAction.compute(() -> PsiManager.getInstance(host.getProject()).findFile(host.findFile(path)).getText());
    }
}
