package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.pm.RunningProjectWatcher;
import com.telsaria.studio.common.events.GradleTaskEvent;
import com.vaadin.ui.MenuBar;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * When a start/stop Gradle task of the open project ends, the ToolsPanel's Run menu gives back its
 * start/stop item, and (the server not started) deploy and undeploy, a few seconds later.
 */
class GradleTaskEndTaskTest {

    @TempDir
    Path dir;

    @Test
    void endOfAStopTaskEnablesTheRunItemsAgain() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            // the watcher's first report (not running) enables the same items: it comes first
            RunningProjectWatcher watcher = studio.app.getBean(RunningProjectWatcher.class);
            studio.await(() -> watcher.isRunning() != null);
            Thread.sleep(1000);
            MenuBar.MenuItem run = studio.ui(() -> find(studio, "ToolsPanel.run"));
            studio.ui(() -> run.getChildren().forEach(i -> i.setEnabled(false)));
            GradleTaskEvent start = new GradleTaskEvent("stop");
            studio.app.getBean(EventEngine.class).post(new GradleTaskEvent(start, true, "stop"));
            studio.await(() -> run.getChildren().stream()
                    .filter(i -> i.getText().equals("ToolsPanel.start") || i.getText().equals("ToolsPanel.deploy")
                            || i.getText().equals("ToolsPanel.undeploy"))
                    .allMatch(MenuBar.MenuItem::isEnabled));
        }
    }

    static MenuBar.MenuItem find(StudioSessionFixture studio, String text) {
        MenuBar menuBar = studio.find(studio.find(ToolsPanel.class, t -> true), MenuBar.class, m -> true);
        return menuBar.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }
}
