/*
 * Handles the answer to the modified-files dialog shown when a changed view page is closed.
 * Depending on the option, it discards and closes, applies, commits and closes, shows the diff, or
 * leaves the page open. It then saves the ask-before-closing choice with the page's event engine
 * and the same file map the dialog showed.
 */
package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;

import java.util.Map;

class DiffCloseListener implements OptionsDialog.Listener {
    final Map map;
    final ViewDesignPage page;

    DiffCloseListener(ViewDesignPage whichPage, Map files) {
        page = whichPage;
        map = files;
    }

    @Override
    public void onClose(int option) {
        // Options follow the button order: 0 discard, 1 save, 2 diff, 3 cancel. The ask-before-closing
        // choice is saved in every case.
        if (option == 0) {
            page.pageContainer.closePage(true);
        } else if (option == 1) {
            page.apply(false);
            page.commitLocalChanges();
            page.pageContainer.closePage(true);
        } else if (option == 2) {
            page.showDiff();
        }
        page.saveAskBeforeClosingValue(page.eventEngine, map);
    }
}
