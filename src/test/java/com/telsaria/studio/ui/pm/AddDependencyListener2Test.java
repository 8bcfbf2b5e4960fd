package com.telsaria.studio.ui.pm;

import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.vaadin.ui.Button;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The project properties' app components: "+" opens the component download dialog (the project's
 * platform is past 6.3), once only while it is open.
 */
class AddDependencyListener2Test {

    @TempDir
    Path dir;

    @Test
    void plusOpensTheComponentDialogOnce() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            ProjectNavigatorContent navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
            // Edit opens the page once the project's Gradle properties have been read
            studio.await(() -> {
                click(navigator, "edit");
                return studio.page() instanceof ProjectPropertiesPage;
            });
            Button plus = studio.ui(() -> find(find(studio.page().getPageLayout(), ComponentBaseProjectsLayout.class, l -> true),
                    Button.class, b -> "add-dependency-btn".equals(b.getStyleName())));

            studio.ui(() -> plus.click());
            studio.ui(() -> plus.click());
            long dialogs = studio.ui(() -> studio.app.getWindows().stream().filter(w -> w instanceof DownloadDescriptorDialog).count());
            assertEquals(1, dialogs, "windows: " + studio.ui(() -> studio.app.getWindows()));
        }
    }
}
