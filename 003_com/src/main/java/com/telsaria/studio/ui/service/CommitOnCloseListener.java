/*
 * Commits the page when the confirm dialog closes with commit set, passing on the stored
 * saveOnClose flag. A close without commit leaves the page untouched.
 */
package com.telsaria.studio.ui.service;

import com.telsaria.studio.ui.serviced.ServiceDesignPage;
import com.telsaria.studio.ui.common.CloseCallback;

class CommitOnCloseListener implements CloseCallback {
    final boolean saveOnClose;
    final ServiceDesignPage page;

    CommitOnCloseListener(ServiceDesignPage page, boolean saveOnClose) {
        this.page = page;
        this.saveOnClose = saveOnClose;
    }

    @Override
    public void onClose(boolean commit) {
        if (commit)
            page.commit(saveOnClose);
    }
}
