package com.telsaria.studio.backend;

import com.telsaria.studio.ui.app.StudioSessionFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Build > Create Gradle wrapper runs the project's "wrapper" task in the background; here (offline,
 * no Gradle to run) the task fails and the studio says so.
 */
class GradleTaskJobTest {

    @TempDir
    Path dir;

    @Test
    void failedTaskIsReported() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            studio.ui(() -> studio.menu("ToolsPanel.build", "ToolsPanel.createGradleWrapper"));
            for (int i = 0; i < 300 && !reported(studio); i++) {
                Thread.sleep(100);
            }
            assertTrue(reported(studio), "notifications: " + studio.notifications());
        }
    }

    private static boolean reported(StudioSessionFixture studio) throws ReflectiveOperationException {
        return studio.notifications().stream().anyMatch(n -> n.startsWith("Task 'wrapper' failed"));
    }
}
