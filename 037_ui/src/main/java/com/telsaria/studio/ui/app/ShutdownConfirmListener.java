package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.ConfirmListener;

class ShutdownConfirmListener implements ConfirmListener {
    final ToolsPanel app;

    ShutdownConfirmListener(ToolsPanel app) {
        this.app = app;
    }

    @Override
    public void onClose(boolean result) {
        // The server is shut down only when the user confirmed; declining does nothing.
        if (result) {
            app.stopProject();
        }
    }
}
