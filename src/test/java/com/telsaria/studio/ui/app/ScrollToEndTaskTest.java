package com.telsaria.studio.ui.app;

import com.vaadin.ui.Label;
import com.vaadin.ui.UI;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.find;

/**
 * The console of the open project scrolls to its text when new lines arrive (the studio's messages of
 * opening a project without Gradle): the UI is asked to scroll the console's text into view.
 */
class ScrollToEndTaskTest {

    @TempDir
    Path dir;

    @Test
    void newLinesScrollTheConsoleIntoView() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            ConsolePanel console = studio.ui(() -> studio.find(ConsolePanel.class, c -> true));
            Label text = studio.ui(() -> find(console, Label.class, l -> "console-content".equals(l.getStyleName())));
            // what UI.scrollIntoView keeps for the next response to the browser
            Field scrollTarget = UI.class.getDeclaredField("scrollIntoView");
            scrollTarget.setAccessible(true);
            studio.await(() -> {
                try {
                    return scrollTarget.get(studio.app) == text;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
