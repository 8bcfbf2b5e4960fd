/*
 * Switches the welcome screen to its settings tab and back to its projects tab. It checks that
 * SettingsLayout and the recent projects table swap places, and that the search button returns.
 * Buttons are found by caption key, and find returns null when nothing matches, which is what the
 * assertNull checks rely on.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.app.SettingsLayout;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.vaadin.ui.Button;
import com.vaadin.ui.Table;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The welcome view's projects tab, after its settings tab: the settings leave and the recent
 * projects table is shown again, with its search.
 */
class ShowRecentProjectsListenerTest {

    @TempDir
    Path dir;

    @Test
    void projectsTabShowsTheRecentProjectsAgain() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> { }, false)) {
            ProjectSelectionScreen screen = studio.ui(() -> studio.find(ProjectSelectionScreen.class, s -> true));
            // The settings tab is opened by clicking the button with the caption key
            // ProjectSelectionScreen.settings.
            studio.ui(() -> studio.button("ProjectSelectionScreen.settings").click());
            assertNotNull(studio.ui(() -> studio.find(SettingsLayout.class, s -> true)));
            // Null here means the table is no longer in the screen while the settings are shown.
            assertNull(studio.ui(() -> find(screen, Table.class, t -> true)), "the settings take the table's place");

            studio.ui(() -> studio.button("ProjectSelectionScreen.projects").click());
            assertNull(studio.ui(() -> studio.find(SettingsLayout.class, s -> true)));
            assertNotNull(studio.ui(() -> find(screen, Table.class, t -> true)), "the recent projects are shown");
        }
    }

    @Test
    void projectsTabOffersTheSearchAgain() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> { }, false)) {
            ProjectSelectionScreen screen = studio.ui(() -> studio.find(ProjectSelectionScreen.class, s -> true));
            studio.ui(() -> studio.button("ProjectSelectionScreen.settings").click());
            studio.ui(() -> studio.button("ProjectSelectionScreen.projects").click());
            // The search button is found by its search-btn style name, not by its caption.
            assertNotNull(studio.ui(() -> find(screen, Button.class, b -> b.getStyleName().contains("search-btn"))),
                    "the search button is back beside import and create");
        }
    }
}
