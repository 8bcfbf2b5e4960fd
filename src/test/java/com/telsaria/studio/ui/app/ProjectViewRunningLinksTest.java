/*
 * The first test posts running state events and awaits the project view's application links being
 * enabled, then disabled, and the web service link's description emptied. The second test edits
 * build.gradle before import so the tomcat port comes from a property, then waits until the
 * watcher reports not running rather than no answer.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.pm.RunningProjectWatcher;
import com.telsaria.studio.common.events.RunningStateChangeEvent;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ProjectView's application links follow the running state: they are enabled while the application
 * runs and disabled again when it stops.
 */
class ProjectViewRunningLinksTest {

    @TempDir
    Path dir;

    @Test
    void appLinksFollowTheRunningState() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            ProjectView view = studio.ui(() -> studio.find(ProjectView.class, v -> true));
            EventEngine eventEngine = studio.app.getBean(EventEngine.class);

            // Posted from the test thread while the view updates asynchronously, so the links'
            // state is awaited rather than asserted.
            eventEngine.post(new RunningStateChangeEvent(this, true));
            studio.await(() -> view.appUrlLab.isEnabled() && view.smallAppUrlLink.isEnabled());

            eventEngine.post(new RunningStateChangeEvent(this, false));
            studio.await(() -> !view.appUrlLab.isEnabled() && !view.smallAppUrlLink.isEnabled());
            assertEquals("", studio.ui(() -> view.wsUrlLab.getDescription()));
        }
    }

    @Test
    void aTomcatPortTakenFromAPropertyIsPolledAsNotRunning() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, config -> { }, false)) {
            studio.write("build.gradle", studio.read("build.gradle").replace("    tomcat {\n",
                    "    tomcat {\n        port = tomcatPort\n"));
            studio.importProject();
            RunningProjectWatcher watcher = studio.app.getBean(RunningProjectWatcher.class);
            // Boolean.FALSE.equals is false for null, so the wait lasts until the watcher has
            // polled and reported a definite false.
            studio.await(() -> Boolean.FALSE.equals(watcher.isRunning()));
        }
    }
}
