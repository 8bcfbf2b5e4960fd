/*
 * Checks that Cancel in the name dialog of "New update script" closes it and leaves the panel's
 * script map unchanged. The test opens a platform project with one update script and waits first
 * for the HSQL status, then for a non-empty scripts table. Only then does it compare the key sets
 * before and after.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.ui.app.InputDialog;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.dbupdates.DbUpdateScriptsPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The name dialog of "New update script" on the page that "Generate DB scripts" opens: Cancel closes
 * the dialog and adds no script.
 */
class InputDialogCancelListenerTest {

    /**
     * A fresh temporary directory for the project.
     */
    @TempDir
    Path dir;

    @Test
    void cancelClosesTheDialogWithoutANewScript() throws Exception {
        // try-with-resources closes the session, since this class has no tearDown.
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir,
                s -> s.write(DbUpdateScriptsTest.UPDATE, "alter table SEC_USER add GRADE integer^\n"))) {
            studio.await(() -> studio.find(Label.class, l -> String.valueOf(l.getValue()).startsWith("ProjectView.hsqlStatus")) != null);
            studio.ui(() -> studio.button("DataModelNavigatorContent.generateUpdatesButton").click());
            // The panel is only used once its table lists scripts, so the snapshot below is not
            // taken from an empty table.
            studio.await(() -> find(studio.page().getPageLayout(), DbUpdateScriptsPanel.class,
                    p -> find(p, Table.class, t -> !t.getItemIds().isEmpty()) != null) != null);
            DbUpdateScriptsPanel panel = studio.ui(() -> find(studio.page().getPageLayout(), DbUpdateScriptsPanel.class, p -> true));
            // Set.copyOf takes a snapshot; comparing against the live key set view would compare
            // the map with itself.
            Set<String> before = studio.ui(() -> Set.copyOf(panel.getScripts().keySet()));

            studio.ui(() -> click(panel, "DbScriptsManager.newUpdateScript"));
            InputDialog dialog = studio.ui(() -> studio.find(InputDialog.class, d -> true));
            assertNotNull(dialog);
            // "cancel" is the dialog button's key.
            studio.ui(() -> click(dialog, "cancel"));

            // The dialog lookup returns null once the dialog is gone.
            assertNull(studio.ui(() -> studio.find(InputDialog.class, d -> true)), "the dialog is closed");
            assertEquals(before, studio.ui(() -> Set.copyOf(panel.getScripts().keySet())), "no script is added");
        }
    }
}
