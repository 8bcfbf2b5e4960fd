package com.telsaria.studio.intellij.action.cubamenu.runmenu;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.externalSystem.task.TaskCallback;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.GradleRunner;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that creates the project's database, run by the host on an imported project folder with a core
 * module (hold /tmp/hsql9010.lock: its main store's HSQL server starts): its confirmation
 * shows (under a display, such as Xvfb's), is accepted with OK, and the project's createDb Gradle task is run
 * (the Gradle run itself is the Gradle plug-in's, which the host lacks, so the command handed to the project's
 * Gradle runner is recorded).
 */
@Tag("ide")
@Tag("display")
class CreateDatabaseTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void runsTheCreateDbTaskOnceConfirmed() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        ImportedProject.write(projectDir, "global", "core");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();
        List<String> tasks = new CopyOnWriteArrayList<>();
        Field runner = ProjectControl.class.getDeclaredField("gradleRunner");
        runner.setAccessible(true);
        runner.set(ProjectControl.getInstance(project), new GradleRunner(project) {
            @Override
            public void runGradleTask(String gradleTask, @Nullable TaskCallback callback) {
                tasks.add(gradleTask);
            }
        });

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateDatabase", null, -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no confirmation shown");
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, "OK").doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        assertEquals(List.of("createDb"), tasks);
    }
}
