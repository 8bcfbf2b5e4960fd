package com.telsaria.studio.ui.app;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Build > Zip project of the ToolsPanel menu bar in the open project runs the project's zipProject
 * Gradle task (offline, with no Gradle distribution to be had, the studio says why the task failed).
 */
class ExportProjectCommandTest {

    @TempDir
    Path dir;

    @Test
    void zipProjectRunsTheGradleTask() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            studio.ui(() -> studio.menu("ToolsPanel.build", "ToolsPanel.zipProject"));
            studio.await(() -> {
                try {
                    return studio.notifications().stream().anyMatch(n -> n.startsWith("Task 'zipProject' failed"));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
