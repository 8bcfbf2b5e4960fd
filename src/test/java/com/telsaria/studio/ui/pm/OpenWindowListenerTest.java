package com.telsaria.studio.ui.pm;

import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.vaadin.ui.Button;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The windows of the project properties page's main panel (MainProjectPropertiesPanel): its Java
 * headers button opens the headers window (OpenWindowListener) and its locales field's button the
 * locales editor (OpenLocalesWindowAction).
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
    void javaHeadersAndLocalesButtonsOpenTheirWindows() throws InterruptedException {
        ProjectNavigatorContent navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
        // the edit button opens the page once the project's Gradle properties are loaded in the background
        studio.await(() -> {
            click(navigator, "edit");
            return studio.page() instanceof ProjectPropertiesPage;
        });
        assertNull(studio.ui(() -> studio.find(JavaFileHeadersWindow.class, w -> true)));

        studio.ui(() -> click(studio.page().getPageLayout(), "ProjectPropertiesPage.javaHeaders"));
        JavaFileHeadersWindow window = studio.ui(() -> studio.find(JavaFileHeadersWindow.class, w -> true));
        assertNotNull(window);
        assertTrue(window.isModal());

        assertNull(studio.ui(() -> studio.find(LocalesEditor.class, w -> true)));
        studio.ui(() -> find(studio.find(MainProjectPropertiesPanel.class, p -> true).localesField, Button.class, b -> true).click());
        assertNotNull(studio.ui(() -> studio.find(LocalesEditor.class, w -> true)));
    }
}
