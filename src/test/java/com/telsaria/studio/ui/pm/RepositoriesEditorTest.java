/*
 * Walks from the project selection screen through NewProjectWindow, ManagedRepositoriesEditor and
 * RepositoryWindow to add a repository by URL, then checks the editor's table. All clicks happen
 * in one studio.ui block, and the checks read the windows afterwards.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 12 from the project selection screen: "Create new" opens NewProjectWindow, whose repository
 * field's button opens ManagedRepositoriesEditor; its Add button opens RepositoryWindow, and the
 * committed repository joins the list of known repositories.
 */
class RepositoriesEditorTest {

    @TempDir
    Path dir;

    @Test
    void addedRepositoryJoinsTheKnownRepositories() throws Exception {
        // A plain file URL; the test only compares it as a string against the table rows.
        String url = "file:///opt/repo";
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> { }, false)) {
            studio.ui(() -> {
                studio.button("ProjectSelectionWindow.createNew").click();
                RepositoryField field = studio.find(RepositoryField.class, f -> true);
                // The repository field's button is told apart by its GEARS icon rather than by a
                // caption.
                find(field, Button.class, b -> b.getIcon() == FontAwesome.GEARS).click();
                click(studio.find(ManagedRepositoriesEditor.class, w -> true), "add");
                RepositoryWindow window = studio.find(RepositoryWindow.class, w -> true);
                find(window, TextField.class, f -> true).setValue(url); // the first field: URL
                click(window, "Ctrl+Enter");
            });
            // A null lookup after the commit shows the window has closed.
            assertNull(studio.ui(() -> studio.find(RepositoryWindow.class, w -> true)), "the window closes on commit");
            ManagedRepositoriesEditor editor = studio.ui(() -> studio.find(ManagedRepositoriesEditor.class, w -> true));
            // The table's item ids are cast to Repository and matched on their URL, so the added
            // repository must be one of the rows.
            assertNotNull(studio.ui(() -> find(editor, Table.class, t -> t.getItemIds().stream()
                    .anyMatch(r -> url.equals(((Repository) r).getUrl())))));
        }
    }
}
