/*
 * Bridges a confirmation dialog to the history window: a confirmed close calls the window's
 * revert, and a cancelled close does nothing.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.LocalHistoryWindow;
import com.telsaria.studio.ui.common.CloseCallback;

class RevertConfirmListener implements CloseCallback {

    final LocalHistoryWindow window;

    RevertConfirmListener(LocalHistoryWindow window) {
        this.window = window;
    }

    @Override
    public void onClose(boolean confirmed) {
        if (confirmed) {
            window.revert();
        }
    }
}
