/*
 * Option-dialog callback that, for button index 0, runs checkNotSavingRelatedAttr on the page and
 * then closes it; any other index leaves the page open.
 */
package com.telsaria.studio.ui.designer;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.ui.app.OptionResultListener;

class CloseDiscardHandler implements OptionResultListener {
    final EntityDesignPage page;

    CloseDiscardHandler(EntityDesignPage page) {
        this.page = page;
    }

    @Override
    public void onClose(int button) {
        if (button == 0) {
            page.checkNotSavingRelatedAttr();
            page.pageContainer.closePage(true);
        }
    }
}
