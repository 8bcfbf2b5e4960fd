/*
 * Reacts to a close prompt's answer: index 0 closes the page through its container, passing true;
 * any other index, such as cancel, leaves the page open.
 */
package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.sd.ScreenDesignPage;

public class CloseErrorListener implements OptionsDialog.Listener {
    final ScreenDesignPage page;

    public CloseErrorListener(ScreenDesignPage page) {
        this.page = page;
    }

    @Override
    public void onClose(int dialogResult) {
        if (dialogResult == 0) {
            page.pageContainer.closePage(true);
        }
    }
}
