package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.ConfirmListener;

class ReloadConfirmListener implements ConfirmListener {
    final ToolsPanel app;

    ReloadConfirmListener(ToolsPanel app) {
        this.app = app;
    }

    @Override
    public void onClose(boolean result) {
        // The server is reloaded only on confirmation; a false result does nothing.
        if (result) {
            app.checkDbStateAndRestart();
        }
    }
}
