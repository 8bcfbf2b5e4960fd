package com.telsaria.studio.intellij.zipProject;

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

import java.awt.Component;
import java.awt.Container;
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
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that zips the project, run by the host on a project folder that it has imported: its dialog
 * shows (under a display, such as Xvfb's) the project's name, the folder's, as the file name; the file name typed
 * into it is accepted with OK, and the project's zipProject Gradle task is run for that file in the project folder
 * (the Gradle run itself is the Gradle plug-in's, which the host lacks, so the command line handed to the
 * project's Gradle runner is recorded).
 */
@Tag("ide")
@Tag("display")
class ZipProjectActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /** The text field of the container (depth first) that shows the given text. */
    private static JTextComponent field(Container container, String text) {
        for (Component child : container.getComponents()) {
            if (child instanceof JTextComponent && text.equals(((JTextComponent) child).getText())) {
                return (JTextComponent) child;
            }
            if (child instanceof Container) {
                JTextComponent found = field((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void runsTheZipTaskForTheFileNamedInItsDialog() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();
        // Gradle, which the host does not run, gets the task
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
                host.runAction("ZipProjectAction", null, -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            // the file name field shows the project's name, the folder's, with .zip at first
            field(dialog.getContentPane(), projectDir.getFileName() + ".zip").setText("backup.zip");
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        assertEquals(List.of("zipProject --zipFileName backup.zip --zipDir " + project.getBasePath()), tasks);
    }
}
