/*
 * Drives the studio through StudioSessionFixture as a user would: a project from PlatformArtifacts
 * is opened before each test and its fixture closed after it. The test adds a new view on the
 * design page, leaves it unsaved, presses the toolbar's (re)start and expects one OptionsDialog
 * asking first, then a second once continue is chosen. Each step runs inside the session lock
 * through studio.ui, and the dialogs are looked up in separate calls after the one that opens
 * them.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The toolbar's (re)start with a design page holding unsaved changes (a new view of the platform's
 * sec$User): the studio asks first, and "continue" goes on to the database checks of the start.
 */
class ReloadConfirmListenerTest {

    @TempDir
    Path dir;
    StudioSessionFixture studio;

    @BeforeEach
    void openProject() throws Exception {
        studio = PlatformArtifacts.openPlatformProject(dir, s -> { });
    }

    @AfterEach
    void close() throws Exception {
        // Closing the fixture closes the open project and, for a fixture that owns its server,
        // stops the server and clears the home folder for the next test.
        studio.close();
    }

    @Test
    void continuingWithUnsavedChangesRunsTheStartChecks() {
        studio.ui(() -> {
            click(studio.find(DataModelNavigatorContent.class, c -> true), "new");
            studio.button("DataModelNavigatorContent.view").click();
            Component pageLayout = studio.page().getPageLayout();
            // The entity box is the first combo box whose items include that entity; its value is
            // then set to the matching item, as a user's choice would.
            ComboBox entities = find(pageLayout, ComboBox.class, c -> c.getItemIds().stream()
                    .anyMatch(i -> String.valueOf(i).contains("sec$User")));
            entities.setValue(entities.getItemIds().stream().filter(i -> String.valueOf(i).contains("sec$User")).findFirst().get());
            // The name field is found by its default value; renaming it leaves the page with a
            // change that is not saved.
            find(pageLayout, TextField.class, f -> "new-view".equals(f.getValue())).setValue("user-view");
            // Clicked in the same lock as the edits, so the start sees the page with its unsaved
            // change.
            studio.button("(Re)start (Ctrl+Shift+F9)").click();
        });
        OptionsDialog confirm = studio.ui(() -> studio.find(OptionsDialog.class, d -> true));
        assertNotNull(confirm, "unsaved changes are asked about before the start");
        studio.ui(() -> click(confirm, "continue"));
        // The confirmation may still be attached, so the next dialog is any OptionsDialog other
        // than it; the notifications in the message show what stopped the start instead.
        OptionsDialog next = studio.ui(() -> studio.find(OptionsDialog.class, d -> d != confirm));
        assertNotNull(next, "the start goes on to its database checks: " + studio.ui(() -> studio.notifications()));
        // The caption is the message key itself, since the bundles are empty.
        assertEquals("ToolsPanel.warning.title", next.getCaption());
    }
}
