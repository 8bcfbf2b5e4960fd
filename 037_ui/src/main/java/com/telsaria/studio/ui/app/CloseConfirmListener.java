package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.ConfirmListener;

class CloseConfirmListener implements ConfirmListener {
    final ToolsPanel app;

    CloseConfirmListener(final ToolsPanel app) {
        this.app = app;
    }

    @Override
    public void onClose(boolean result) {
        // The project is closed only when the user confirmed the dialog.
        if (result) {
            app.modelHolder.closeProject();
        }
    }
}
