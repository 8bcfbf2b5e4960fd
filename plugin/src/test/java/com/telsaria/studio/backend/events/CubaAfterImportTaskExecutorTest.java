/*
 * Checks that tasks queued on the after-import task executor of a hosted project wait for the
 * project-data-imported event on the project's message bus, then run in the order they were added,
 * and run only once. Each test opens a fresh project through PluginHost in its own temporary
 * folder. Everything the host registers hangs off the shared root Disposable, which is disposed
 * after each test.
 */
package com.telsaria.studio.backend.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's project service CubaAfterImportTaskExecutor, created by the host example from
 * plugin.xml: the tasks queued on it run once the project's data is imported (the import's event on
 * the project's message bus).
 */
@Tag("ide")
class CubaAfterImportTaskExecutorTest {
    /**
     * JUnit makes a new empty folder for each test and deletes it afterwards.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent of everything the host registers. Disposing it in tearDown closes the project.
     */
    private final Disposable root = Disposer.newDisposable();
    private Project project;

    @BeforeEach
    void openProject() throws Exception {
        // Runs before every test, so no executor queue is shared between tests.
        project = new PluginHost(projectDir, root).getProject();
    }

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * syncPublisher calls each subscriber on this thread before returning, so queued tasks have
     * already run when this returns.
     */
    private void projectImported() {
        project.getMessageBus().syncPublisher(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC).projectImported();
    }

    @Test
    void queuedTasksRunInOrderWhenTheProjectIsImported() {
        List<String> ran = new ArrayList<>();
        CubaAfterImportTaskExecutor executor = CubaAfterImportTaskExecutor.getInstance(project);
        executor.addTask(() -> ran.add("first"));
        executor.addTask(() -> ran.add("second"));
        // Adding tasks must not run them; nothing may happen before the import event.
        assertEquals(List.of(), ran);

        projectImported();
        assertEquals(List.of("first", "second"), ran);
    }

    @Test
    void aTaskRunsOnlyOnce() {
        List<String> ran = new ArrayList<>();
        CubaAfterImportTaskExecutor.getInstance(project).addTask(() -> ran.add("task"));

        projectImported();
        // The second event must add nothing more to the list.
        projectImported();
        assertEquals(List.of("task"), ran);
    }
}
