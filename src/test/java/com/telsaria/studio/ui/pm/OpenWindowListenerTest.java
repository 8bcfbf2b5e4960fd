package com.telsaria.studio.ui.pm;

import com.telsaria.studio.ui.app.StudioSessionFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Java headers button of the project properties page (MainProjectPropertiesPanel) opens the
 * headers window through its OpenWindowListener.
 */
class OpenWindowListenerTest {

    @TempDir
    Path dir;
    StudioSessionFixture studio;

    @BeforeEach
    void openProject() throws Exception {
        studio = new StudioSessionFixture(dir);
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    @Test
    void javaHeadersButtonOpensTheHeadersWindow() {
        ProjectNavigatorContent navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
        studio.ui(() -> click(navigator, "edit"));
        assertTrue(studio.page() instanceof ProjectPropertiesPage);
        assertNull(studio.ui(() -> studio.find(JavaFileHeadersWindow.class, w -> true)));

        studio.ui(() -> click(studio.page().getPageLayout(), "ProjectPropertiesPage.javaHeaders"));
        JavaFileHeadersWindow window = studio.ui(() -> studio.find(JavaFileHeadersWindow.class, w -> true));
        assertNotNull(window);
        assertTrue(window.isModal());
    }
}
