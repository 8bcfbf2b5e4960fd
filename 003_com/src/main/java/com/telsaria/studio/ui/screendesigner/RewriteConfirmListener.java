/*
 * Close callback that saves the page only when it is called with true, passing on the save flag
 * given at construction; false does nothing.
 */
package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.common.CloseCallback;

class RewriteConfirmListener implements CloseCallback {
    final boolean saveOnClose;
    final ScreenDesignPage page;

    RewriteConfirmListener(ScreenDesignPage page, boolean saveOnClose) {
        this.page = page;
        this.saveOnClose = saveOnClose;
    }

    @Override
    public void onClose(boolean modified) {
        if (modified) {
            page.doSave(saveOnClose);
        }
    }
}
