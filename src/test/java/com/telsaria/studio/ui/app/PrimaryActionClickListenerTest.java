package com.telsaria.studio.ui.app;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The toolbar's Deploy button in the open project runs the Run menu's deploy item: the project's
 * deploy Gradle task (offline, with no Gradle distribution to be had, the studio says why it failed).
 */
class PrimaryActionClickListenerTest {

    @TempDir
    Path dir;

    @Test
    void deployButtonRunsTheDeployTask() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            studio.ui(() -> studio.button("Deploy").click());
            studio.await(() -> {
                try {
                    return studio.notifications().stream().anyMatch(n -> n.startsWith("Task '") && n.contains("deploy"));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
