package com.telsaria.studio.ui.app;

import com.vaadin.ui.Label;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.find;

/**
 * Run > Stop polymer serve (the menu item's command, DisableAutoSaveCommand) asks the project's polymer
 * serve to stop, which the console reports.
 */
class DisableAutoSaveCommandTest {

    @TempDir
    Path dir;

    @Test
    void stopPolymerServeItemStopsPolymerServe() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            studio.ui(() -> studio.menu("ToolsPanel.run", "ToolsPanel.stopPolymerServe"));
            ConsolePanel console = studio.ui(() -> studio.find(ConsolePanel.class, c -> true));
            Label text = studio.ui(() -> find(console, Label.class, l -> "console-content".equals(l.getStyleName())));
            studio.await(() -> String.valueOf(text.getValue()).contains("Stopping polymer serve"));
        }
    }
}
