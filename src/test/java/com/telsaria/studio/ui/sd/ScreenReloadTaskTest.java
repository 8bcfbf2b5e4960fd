/*
 * Drives a studio session on a temporary project: it opens customer-browse.xml from the Generic UI
 * navigator in the screen designer, rewrites web-screens.xml on disk, and then waits for a dialog
 * flagged as the external-changes dialog. The helper looks through the session's windows for an
 * OptionsDialog whose "externalChangesDialog" user data is true. The helper is called once before
 * the write and then polled after it.
 */
package com.telsaria.studio.ui.sd;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Window;
import org.apache.commons.lang.BooleanUtils;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * An open screen designer asks about external changes when the project's screen list is changed
 * outside the studio (web-screens.xml edited on disk).
 */
class ScreenReloadTaskTest {

    @TempDir
    Path dir;

    @Test
    void editedScreenListOutsideAsksAboutExternalChanges() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            GenericUiNavigatorContent navigator = studio.ui(() -> studio.find(GenericUiNavigatorContent.class, c -> true));
            Tree tree = studio.ui(() -> find(navigator, Tree.class, t -> true));
            // The navigator tree can fill after the page opens, so the test waits for an item
            // whose String.valueOf form starts with customer-browse.xml before it selects that
            // item.
            studio.await(() -> tree.getItemIds().stream().anyMatch(i -> String.valueOf(i).startsWith("customer-browse.xml")));
            studio.ui(() -> {
                tree.setValue(tree.getItemIds().stream()
                        .filter(i -> String.valueOf(i).startsWith("customer-browse.xml")).findFirst().get());
                click(navigator, "edit");
            });
            assertTrue(studio.page() instanceof ScreenDesignPage);
            // Checked before the write, so the later await shows that the dialog comes from the
            // disk edit and not from opening the screen.
            assertFalse(studio.ui(() -> externalChangesDialogShown(studio)));

            // The new content registers two screen ids, and both point at the customer-browse.xml
            // template that is open in the designer.
            studio.write("modules/web/src/com/company/sales/web-screens.xml",
                    "<screen-config xmlns=\"http://schemas.telsaria.com/cuba/screens.xsd\">\n"
                    + "    <screen id=\"sales$Customer.browse\" template=\"com/company/sales/web/customer/customer-browse.xml\"/>\n"
                    + "    <screen id=\"sales$Customer.lookup\" template=\"com/company/sales/web/customer/customer-browse.xml\"/>\n"
                    + "</screen-config>\n");
            studio.await(() -> externalChangesDialogShown(studio));
        }
    }

    /**
     * Returns true at the first matching window and false when none match; BooleanUtils.isTrue
     * treats null user data as false, so windows without the flag are skipped.
     */
    private static boolean externalChangesDialogShown(StudioSessionFixture studio) {
        for (Window window : studio.app.getWindows()) {
            if (window instanceof OptionsDialog
                    && BooleanUtils.isTrue((Boolean) ((OptionsDialog) window).getUserData("externalChangesDialog"))) {
                return true;
            }
        }
        return false;
    }
}
