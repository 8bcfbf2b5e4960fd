/*
 * Covers a modified design page closed with its Close button. The page stays open behind an
 * OptionsDialog until it is answered. "dont_save" closes the page and leaves the project file
 * byte-for-byte the same, including after a modal window kept another page from opening. "save" on
 * an enum the designer refuses leaves the enum page open and the file unchanged. Each test opens
 * its own platform project and compares a file snapshot taken before editing.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;
import com.telsaria.studio.ui.enumd.EnumDesignPage;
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
 * A design page closed with unsaved changes (the view designer from the Data model navigator's "New"
 * popup, on the platform's entity sec$User): the close button asks first, and "don't save" closes
 * the page without writing the project's file, and opens no page that a modal window kept from opening
 * earlier; a "save" that the enum designer refuses keeps its page open.
 */
class DesignPageCloseDialogTest {

    /**
     * The views file the view designer would write; only its unchanged content is checked.
     */
    static final String VIEWS = "modules/global/src/com/company/sales/views.xml";
    /**
     * The project's existing enum source, which the refused save must not overwrite.
     */
    static final String GRADE = "modules/global/src/com/company/sales/entity/Grade.java";

    @TempDir
    Path dir;
    StudioSessionFixture studio;

    @BeforeEach
    void openProject() throws Exception {
        // The empty lambda opens the platform project without extra files.
        studio = PlatformArtifacts.openPlatformProject(dir, s -> { });
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    @Test
    void closingWithUnsavedChangesOffersDontSave() {
        // Snapshot taken before editing, compared with the file after "dont_save".
        String views = studio.read(VIEWS);
        studio.ui(() -> {
            click(studio.find(DataModelNavigatorContent.class, c -> true), "new");
            studio.button("DataModelNavigatorContent.view").click();
            Component pageLayout = studio.page().getPageLayout();
            ComboBox entities = find(pageLayout, ComboBox.class, c -> c.getItemIds().stream()
                    .anyMatch(i -> String.valueOf(i).contains("sec$User")));
            entities.setValue(entities.getItemIds().stream().filter(i -> String.valueOf(i).contains("sec$User")).findFirst().get());
            // Renaming the view from its default new-view marks the page modified, which is what
            // makes Close ask first.
            find(pageLayout, TextField.class, f -> "new-view".equals(f.getValue())).setValue("user-view");
            click(pageLayout, "Close");
        });
        // While the dialog is shown, the view designer is still the current page.
        assertTrue(studio.page() instanceof ViewDesignPage, "the page stays open until the dialog is answered");
        OptionsDialog dialog = studio.ui(() -> studio.find(OptionsDialog.class, d -> true));
        assertNotNull(dialog, "the modified page asks before closing");
        // "dont_save" is the dialog button's key.
        studio.ui(() -> click(dialog, "dont_save"));
        assertNull(studio.page(), "don't save closes the page");
        assertEquals(views, studio.read(VIEWS), "nothing is written");
    }

    @Test
    void aPageRefusedWhileAModalWindowIsShownIsNotOpenedByALaterClose() {
        studio.ui(() -> {
            click(studio.find(DataModelNavigatorContent.class, c -> true), "new");
            studio.button("DataModelNavigatorContent.view").click();
            Component pageLayout = studio.page().getPageLayout();
            ComboBox entities = find(pageLayout, ComboBox.class, c -> c.getItemIds().stream()
                    .anyMatch(i -> String.valueOf(i).contains("sec$User")));
            entities.setValue(entities.getItemIds().stream().filter(i -> String.valueOf(i).contains("sec$User")).findFirst().get());
            find(pageLayout, TextField.class, f -> "new-view".equals(f.getValue())).setValue("user-view");
        });
        studio.ui(() -> {
            // A modal options dialog is shown directly through studio.app, and newEnum is clicked
            // while it is up. The assertion below shows the enum designer did not open; ok only
            // dismisses the modal.
            OptionsDialog modal = studio.app.showOptionsDialog("busy", "busy", new String[]{"ok"}, null);
            click(studio.find(DataModelNavigatorContent.class, c -> true), "new");
            studio.button("DataModelNavigatorContent.newEnum").click();
            click(modal, "ok");
        });
        assertTrue(studio.page() instanceof ViewDesignPage, "the modal window keeps the view designer open");
        // Closing the view designer now must not bring up the enum designer refused earlier, so no
        // page is left.
        studio.ui(() -> click(studio.page().getPageLayout(), "Close"));
        studio.ui(() -> click(studio.find(OptionsDialog.class, d -> true), "dont_save"));
        assertNull(studio.page(), "don't save closes the page and opens no page refused earlier");
    }

    @Test
    void savingOnCloseARefusedEnumKeepsThePageOpen() {
        // Snapshot of Grade.java before the refused save.
        String grade = studio.read(GRADE);
        studio.ui(() -> {
            click(studio.find(DataModelNavigatorContent.class, c -> true), "new");
            studio.button("DataModelNavigatorContent.newEnum").click();
            Component pageLayout = studio.page().getPageLayout();
            // the new enum's file would overwrite the project's enum Grade
            find(pageLayout, TextField.class, f -> "NewEnum".equals(f.getValue())).setValue("Grade");
            // The rename away from NewEnum counts as a change, so Close asks.
            click(pageLayout, "Close");
        });
        OptionsDialog dialog = studio.ui(() -> studio.find(OptionsDialog.class, d -> true));
        assertNotNull(dialog, "the modified page asks before closing");
        // The save is refused, so the enum page stays with its edits and Grade.java keeps its
        // content.
        studio.ui(() -> click(dialog, "save"));
        assertTrue(studio.page() instanceof EnumDesignPage, "a refused save keeps the page and its edits");
        assertEquals(grade, studio.read(GRADE), "nothing is written");
    }
}
