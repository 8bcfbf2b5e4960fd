package com.telsaria.studio.ui.app;

import com.vaadin.ui.Label;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;

/**
 * Job 49: the console at the bottom of ProjectView shows the studio's messages (here the failed Gradle
 * tasks of opening a project without Gradle), and its "clear" button empties it.
 */
class ConsolePanelTest {

    @TempDir
    Path dir;

    @Test
    void messagesAppearAndClearEmptiesTheConsole() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            ConsolePanel console = studio.ui(() -> studio.find(ConsolePanel.class, c -> true));
            Label text = studio.ui(() -> find(console, Label.class, l -> "console-content".equals(l.getStyleName())));
            studio.await(() -> String.valueOf(text.getValue()).contains("Exception has been thrown by"));
            studio.ui(() -> click(console, "ConsolePanel.clear"));
            studio.await(() -> String.valueOf(text.getValue()).isEmpty());
        }
    }
}
