/*
 * Switches on remembering local changes in the studio settings, waits for the first local history
 * revision, closes the project and opens that revision's diff from the project's row. The order is
 * required: the revision must exist before the project is closed and its history window opened.
 * The diff window is checked in two steps: the dialog, then a CodeEditor inside it.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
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
 * The local history window of a recent project shows a recorded revision's diff in a dialog (its
 * "show diff" button, ShowDiffClickListener).
 */
class ShowDiffClickListenerTest {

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
    void showDiffOpensTheRevisionsDiff() throws Exception {
        // The same .gitignore as a generated project gets, written before local history is
        // switched on.
        studio.write(".gitignore", "build/\n");
        studio.ui(() -> {
            studio.menu("ToolsPanel.help", "ToolsPanel.studioSettings");
            StudioSettingsPage page = (StudioSettingsPage) studio.page();
            Label caption = studio.find(Label.class, l -> "SettingsPage.rememberLocalChanges".equals(l.getValue()));
            // The check box sits in column 1 of the row that holds its caption label.
            GridLayout form = (GridLayout) caption.getParent();
            ((CheckBox) form.getComponent(1, form.getComponentArea(caption).getRow1())).setValue(true);
            click(page.getPageLayout(), "Ctrl+Enter");
        });
        // The ref file of the master branch appears once the first revision is recorded, so the
        // history table below has a row.
        studio.await(() -> Files.exists(studio.projectDir.resolve(".studio/local_history/refs/heads/master")));
        studio.closeProject();

        // studio.ui hands back the lambda's result, here the editor found in the dialog, so it can
        // be asserted outside.
        CodeEditor diff = studio.ui(() -> {
            click(studio.projectRow(), "Show local history");
            LocalHistoryWindow window = studio.find(LocalHistoryWindow.class, w -> true);
            Table revisions = find(window, Table.class, t -> true);
            // The first revision the table lists is selected before the diff button is clicked.
            revisions.setValue(revisions.getItemIds().iterator().next());
            click(window, "LocalHistoryWindow.showDiff");
            // The diff dialog is matched by the literal caption "Diff", not by a message key.
            OptionsDialog dialog = studio.find(OptionsDialog.class, d -> "Diff".equals(d.getCaption()));
            assertNotNull(dialog, "the diff dialog opens");
            return find(dialog, CodeEditor.class, e -> true);
        });
        assertNotNull(diff, "the revision's diff is shown in a code editor");
    }
}
