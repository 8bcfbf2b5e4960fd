package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.ConfirmListener;

class ReloadConfirmListener implements ConfirmListener {
    final ServerController app;

    ReloadConfirmListener(ServerController app) {
        this.app = app;
    }

    @Override
    public void onClose(boolean result) {
        // The server is reloaded only on confirmation; a false result does nothing.
        if (result) {
            app.server.reload();
        }
    }
}
