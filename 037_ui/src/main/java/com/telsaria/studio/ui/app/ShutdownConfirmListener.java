/*
 * Confirmation handler for shutting down. A positive answer stops the project through the tools
 * panel; a negative answer does nothing.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.ConfirmListener;

class ShutdownConfirmListener implements ConfirmListener {
    final ToolsPanel toolsPanel;

    ShutdownConfirmListener(ToolsPanel toolsPanel) {
        this.toolsPanel = toolsPanel;
    }

    @Override
    public void onClose(boolean result) {
        if (result) {
            toolsPanel.stopProject();
        }
    }
}
