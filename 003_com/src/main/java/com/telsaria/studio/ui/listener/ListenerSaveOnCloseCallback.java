/*
 * Confirmation handler for saving a listener whose class or package name changed. On "yes" it runs
 * the page's apply step and passes along whether the save began from the OK button, which decides
 * if the page closes.
 */
package com.telsaria.studio.ui.listener;

import com.telsaria.studio.ui.common.ConfirmListener;

class ListenerSaveOnCloseCallback implements ConfirmListener {

    final boolean saveOnClose;
    final EntityListenerDesignPage page;

    ListenerSaveOnCloseCallback(EntityListenerDesignPage page, boolean saveOnClose) {
        this.page = page;
        this.saveOnClose = saveOnClose;
    }

    @Override
    public void onClose(boolean yes) {
        if (yes)
            page._apply(saveOnClose);
    }
}
