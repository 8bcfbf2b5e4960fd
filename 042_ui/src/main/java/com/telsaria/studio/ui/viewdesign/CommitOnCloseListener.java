/*
 * Dialog listener that closes the given page, passing true to closePage, when option 0 is chosen;
 * any other option leaves the page open.
 */
package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;

public class CommitOnCloseListener implements OptionsDialog.Listener {
    final ViewDesignPage page;

    public CommitOnCloseListener(ViewDesignPage whichPage) {
        page = whichPage;
    }

    @Override
    public void onClose(int option) {
        if (option == 0) {
            page.pageContainer.closePage(true);
        }
    }
}
