/*
 * Closes the opened project to reach the recent projects list and drives the row of that project
 * from there. The tests cover reopening it, removing it from the list, reopening after its
 * build.gradle is deleted, and reverting through local history. A fresh fixture per test means
 * each starts with the project opened and registered. Every test calls closeProject before
 * touching the list, because the row is only reachable once the project is closed.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.backend.pm.RegisteredProjects;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.ProjectView;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.settings.StudioSettingsPage;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The recent projects table of ProjectSelectionScreen, reached by closing the imported project
 * with ToolsPanel's close button: open a project by its name (job 6), remove it from the list (job 6),
 * a project whose build.gradle is gone offers import (job 9), and a project that remembers local
 * changes shows its local history and reverts to a revision (job 11).
 */
class RecentProjectsTest {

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
    void projectNameOpensTheProjectAgain() throws Exception {
        // With the project closed, its row in the recent list is the only way back in.
        studio.closeProject();
        studio.ui(() -> studio.clickProjectName());
        // Success is a ProjectView appearing again.
        studio.await(() -> studio.find(ProjectView.class, v -> true) != null);
    }

    @Test
    void deleteButtonRemovesTheProjectFromTheList() throws Exception {
        studio.closeProject();
        studio.ui(() -> {
            click(studio.projectRow(), "Delete project");
            // The confirmation option that removes the entry from the studio is chosen, and the
            // assertions below tell it apart from deleting files.
            click(studio.find(OptionsDialog.class, d -> true), "ProjectSelectionWindow.removeConfirmFromStudio");
        });
        assertNull(studio.app.getBean(RegisteredProjects.class).findProjectByPath(studio.projectDir.toString()));
        // The registration is gone but the folder is still on disk.
        assertTrue(Files.exists(studio.projectDir), "removed from the list only");
    }

    @Test
    void projectWithoutBuildGradleOffersImport() throws Exception {
        studio.closeProject();
        // Only build.gradle is removed; the folder itself remains, which is the case that leads to
        // the "not found" dialog.
        Files.delete(studio.projectDir.resolve("build.gradle"));
        studio.ui(() -> {
            studio.clickProjectName();
            click(studio.find(OptionsDialog.class, d -> "WelcomeView.projectNotFound.title".equals(d.getCaption())),
                    "WelcomeView.projectNotFound.import");
        });
        assertNotNull(studio.ui(() -> studio.find(ImportProjectWindow.class, w -> true)));
        // Choosing import opens the import window but does not register the project again by
        // itself.
        assertNull(studio.app.getBean(RegisteredProjects.class).findProjectByPath(studio.projectDir.toString()));
    }

    @Test
    void localHistoryRevertsToARevisionAndOpensTheProject() throws Exception {
        studio.write(".gitignore", "build/\n"); // as a generated project has; the studio adds .studio to it
        studio.ui(() -> {
            studio.menu("ToolsPanel.help", "ToolsPanel.studioSettings");
            StudioSettingsPage page = (StudioSettingsPage) studio.page();
            // The label is matched on its text, which equals the message key.
            Label caption = studio.find(Label.class, l -> "SettingsPage.rememberLocalChanges".equals(l.getValue()));
            GridLayout form = (GridLayout) caption.getParent(); // the check box stands right of its caption
            ((CheckBox) form.getComponent(1, form.getComponentArea(caption).getRow1())).setValue(true);
            click(page.getPageLayout(), "Ctrl+Enter");
        });
        // switching it on records a first revision in the background
        studio.await(() -> Files.exists(studio.projectDir.resolve(".studio/local_history/refs/heads/master")));
        studio.closeProject();
        String messages = "modules/global/src/com/company/sales/entity/messages.properties";
        // The content at revision time is kept to compare after the revert; the overwrite happens
        // after the project is closed, so no revision holds it.
        String saved = studio.read(messages);
        studio.write(messages, "Customer = Client\n");
        studio.ui(() -> {
            click(studio.projectRow(), "Show local history");
            LocalHistoryWindow window = studio.find(LocalHistoryWindow.class, w -> true);
            Table revisions = find(window, Table.class, t -> true);
            // The first item id is taken, that is the first revision the table lists.
            revisions.setValue(revisions.getItemIds().iterator().next());
            click(window, "Revert and open");
            // The "ok" answer confirms the revert before the project opens.
            click(studio.find(OptionsDialog.class, d -> true), "ok");
        });
        studio.await(() -> studio.find(ProjectView.class, v -> true) != null);
        // Equality with the saved text shows the revert undid the overwrite.
        assertEquals(saved, studio.read(messages), "the file is back as the revision has it");
    }
}
