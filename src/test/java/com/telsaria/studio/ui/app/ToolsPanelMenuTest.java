/*
 * Drives the menu bar of the open project's ToolsPanel through a StudioSessionFixture, which is
 * created before each test and closed after it, and checks what each menu item leaves behind: a
 * failure notification, the current page, an open dialog or disabled buttons. Menu paths and
 * captions are given as message keys, the form in which the studio shows them here.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.settings.StudioSettingsPage;
import com.vaadin.ui.Button;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 45, 54 and 55 through the ToolsPanel menu bar of the open project: Build > Assemble (with no
 * Gradle distribution to be had offline, the studio says why the task failed), Help > Studio
 * settings and Help > About.
 */
class ToolsPanelMenuTest {

    @TempDir
    Path dir;
    /**
     * Reassigned by the read-only test, so the after-each close always releases whichever fixture
     * is current.
     */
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
    void assembleWithoutGradleReportsTheFailedTask() throws Exception {
        studio.ui(() -> studio.menu("ToolsPanel.build", "ToolsPanel.assemble"));
        // The assemble task fails in the background, so the notification is polled for rather than
        // checked once right after the click.
        studio.await(() -> {
            try {
                // The reflective exception that notifications() can throw is wrapped so the lambda
                // body throws only an unchecked exception.
                return studio.notifications().stream().anyMatch(n -> n.startsWith("Task 'assemble' failed"));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void studioSettingsOpenAsAPage() {
        studio.ui(() -> studio.menu("ToolsPanel.help", "ToolsPanel.studioSettings"));
        assertTrue(studio.page() instanceof StudioSettingsPage);
    }

    @Test
    void aboutShowsADialog() {
        studio.ui(() -> studio.menu("ToolsPanel.help", "ToolsPanel.about"));
        assertNotNull(studio.ui(() -> studio.find(OptionsDialog.class, d -> "About.title".equals(d.getCaption()))));
    }

    @Test
    void readOnlyModeKeepsTheRunButtonsDisabled() throws Exception {
        // The fixture from the before-each method is closed first, because this test needs a
        // studio built with different settings.
        studio.close();
        // A subfolder of the temp directory gives the second studio its own files, and turning the
        // standard mode off leaves the studio in read-only mode.
        studio = new StudioSessionFixture(Files.createDirectories(dir.resolve("readOnly")),
                c -> c.setPropertyValue("mode.standard.enabled", false), true);
        ToolsPanel tools = studio.ui(() -> studio.find(ToolsPanel.class, t -> true));
        // The buttons are matched by their description (tooltip) text, looked up only inside the
        // ToolsPanel.
        for (String button : new String[]{"(Re)start (Ctrl+Shift+F9)", "Deploy", "Update database"}) {
            assertFalse(studio.ui(() -> StudioSessionFixture.find(tools, Button.class, b -> button.equals(b.getDescription())).isEnabled()), button);
        }
    }
}
