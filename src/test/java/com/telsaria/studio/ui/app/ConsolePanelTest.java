/*
 * Opens the default project and reads the console panel's content label, found by its
 * console-content style. One test waits for the failure messages of the project's opening, clicks
 * clear and waits for an empty label. The other posts an ExceptionEvent and checks that its
 * message appears with quotes and angle brackets written as HTML entities.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.vaadin.ui.Label;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 49: the console at the bottom of ProjectView shows the studio's messages (here the failed Gradle
 * tasks of opening a project without Gradle, and an exception's message as text), and its "clear"
 * button empties it.
 */
class ConsolePanelTest {

    @TempDir
    Path dir;

    @Test
    void messagesAppearAndClearEmptiesTheConsole() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            ConsolePanel console = studio.ui(() -> studio.find(ConsolePanel.class, c -> true));
            Label text = studio.ui(() -> find(console, Label.class, l -> "console-content".equals(l.getStyleName())));
            // String.valueOf turns a null label value into the text null instead of throwing while
            // the wait polls.
            studio.await(() -> String.valueOf(text.getValue()).contains("Exception has been thrown by"));
            studio.ui(() -> click(console, "ConsolePanel.clear"));
            studio.await(() -> String.valueOf(text.getValue()).isEmpty());
        }
    }

    @Test
    void anExceptionsMessageIsShownAsText() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            ConsolePanel console = studio.ui(() -> studio.find(ConsolePanel.class, c -> true));
            Label text = studio.ui(() -> find(console, Label.class, l -> "console-content".equals(l.getStyleName())));
            // The message holds quotes and a closing tag, the characters the label must escape.
            studio.app.getBean(EventEngine.class).post(new ExceptionEvent(this,
                    new IllegalStateException("The element type \"view\" must be terminated by the matching end-tag \"</view>\".")));
            studio.await(() -> String.valueOf(text.getValue()).contains("must be terminated"));
            String shown = studio.ui(() -> String.valueOf(text.getValue()));
            // The label holds HTML, so the raw characters must appear as &quot;, &lt; and &gt;; an
            // unescaped </view> would be read as markup.
            assertTrue(shown.contains("end-tag &quot;&lt;/view&gt;&quot;."), shown);
        }
    }
}
