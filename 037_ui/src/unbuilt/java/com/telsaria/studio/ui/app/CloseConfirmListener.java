package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.ConfirmListener;

class CloseConfirmListener implements ConfirmListener {
    final ServerController app;

    CloseConfirmListener(final ServerController app) {
        this.app = app;
    }

    @Override
    public void onClose(boolean result) {
        // The state manager is closed only when the user confirmed the dialog.
        if (result) {
            app.stateManager.close();
        }
    }
}
