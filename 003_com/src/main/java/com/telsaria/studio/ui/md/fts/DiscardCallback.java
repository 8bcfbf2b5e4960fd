/*
 * Closes the owning page when option 0, the discard button of FtsDesignPage's commit-error dialog,
 * is chosen; other choices do nothing.
 */
package com.telsaria.studio.ui.md.fts;

import com.telsaria.studio.ui.app.CloseCallback;

class DiscardCallback implements CloseCallback {

    final FtsDesignPage owner;

    DiscardCallback(FtsDesignPage owner) {
        this.owner = owner;
    }

    @Override
    public void onClose(int choice) {
        if (choice == 0)
            owner.getPageContainer().closePage(true);
    }
}
