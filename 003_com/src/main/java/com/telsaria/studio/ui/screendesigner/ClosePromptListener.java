/*
 * Maps a close prompt's option index to an action: 0 closes the page, 1 applies with true and then
 * commits local changes, 2 shows the diff, and any other index only records the choice.
 */
package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.sd.ScreenDesignPage;

import java.util.Map;

public class ClosePromptListener implements OptionsDialog.Listener {
    final Map diffs;
    final ScreenDesignPage page;

    public ClosePromptListener(ScreenDesignPage page, Map diffs) {
        this.page = page;
        this.diffs = diffs;
    }

    @Override
    public void onClose(int option) {
        if (option == 0) {
            page.pageContainer.closePage(true);
        } else if (option == 1) {
            page.apply(true);
            page.commitLocalChanges();
        } else if (option == 2) {
            page.showDiff();
        }
        // Runs for every option, cancel included, so the diffs map given at construction is always
        // passed on together with the page's event engine.
        page.saveAskBeforeClosingValue(page.eventEngine, diffs);
    }
}
