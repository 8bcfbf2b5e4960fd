package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.ConfirmListener;

class CloseConfirmListener implements ConfirmListener {
    final ToolsPanel toolsPanel;

    CloseConfirmListener(final ToolsPanel toolsPanel) {
        this.toolsPanel = toolsPanel;
    }

    @Override
    public void onClose(boolean result) {
        // The project is closed only when the user confirmed the dialog.
        if (result) {
            toolsPanel.modelHolder.closeProject();
        }
    }
}
