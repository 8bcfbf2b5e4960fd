package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.vaadin.ui.CheckBox;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The console's source popup of the open project: "Studio log" switches the console from the studio's
 * messages to the Studio log, named on the source button, with its automatic refresh box shown.
 */
class StudioLogPopupActionTest {

    @TempDir
    Path dir;

    @Test
    void studioLogBecomesTheConsolesSource() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            ConsolePanel console = studio.ui(() -> studio.find(ConsolePanel.class, c -> true));
            PopupButton source = studio.ui(() -> find(console, PopupButton.class, b -> true));
            CheckBox autoRefresh = studio.ui(() -> find(console, CheckBox.class, c -> "ConsolePanel.automaticRefresh".equals(c.getCaption())));
            assertFalse(autoRefresh.isVisible());

            studio.ui(() -> click(source.getContent(), "ConsolePanel.studioLog"));
            assertEquals("ConsolePanel...", source.getCaption());
            assertTrue(autoRefresh.isVisible());
        }
    }
}
