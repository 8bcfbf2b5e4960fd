/*
 * Drives the studio UI on a freshly opened platform project: it starts a new view of sec$User in
 * the view designer, clears the view's name so it no longer validates, and presses Close. It then
 * checks that a dialog keeps the designer open, that choosing discard closes the page, and that
 * the global views file reads the same as before.
 */
package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The view designer closed while its values do not validate (a new view of the platform's sec$User
 * with its name cleared): the studio offers to discard, and discard closes the page writing nothing.
 */
class CommitOnCloseListenerTest {

    /**
     * Project-relative path of the global module's views file; its text is read before and after,
     * to show that discard writes nothing.
     */
    static final String VIEWS = "modules/global/src/com/company/sales/views.xml";

    @TempDir
    Path dir;

    @Test
    void closingWithAnInvalidViewOffersDiscard() throws Exception {
        // The empty customizer adds no files to the project, and try-with-resources closes the
        // fixture when the test ends.
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            // Read before any UI action, so the final comparison has the file as it was when the
            // project opened.
            String views = studio.read(VIEWS);
            studio.ui(() -> {
                click(studio.find(DataModelNavigatorContent.class, c -> true), "new");
                studio.button("DataModelNavigatorContent.view").click();
                Component pageLayout = studio.page().getPageLayout();
                // The entity box is the combo box that has an item whose text contains sec$User;
                // the next statement selects the first such item, and get() throws if there is
                // none, failing the test.
                ComboBox entities = find(pageLayout, ComboBox.class, c -> c.getItemIds().stream()
                        .anyMatch(i -> String.valueOf(i).contains("sec$User")));
                entities.setValue(entities.getItemIds().stream().filter(i -> String.valueOf(i).contains("sec$User")).findFirst().get());
                // The name field is found by its default value new-view; clearing it is what makes
                // the view invalid.
                find(pageLayout, TextField.class, f -> "new-view".equals(f.getValue())).setValue("");
                click(pageLayout, "Close");
            });
            // Checked after Close has been pressed: the designer must still be the current page
            // while the dialog is unanswered.
            assertTrue(studio.page() instanceof ViewDesignPage, "the page stays open until the dialog is answered");
            OptionsDialog dialog = studio.ui(() -> studio.find(OptionsDialog.class, d -> true));
            assertNotNull(dialog, "the invalid page asks before closing");
            studio.ui(() -> click(dialog, "ViewDesignPage.closeDiscard"));
            assertNull(studio.page(), "discard closes the page");
            assertEquals(views, studio.read(VIEWS), "nothing is written");
        }
    }
}
