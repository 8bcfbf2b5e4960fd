/*
 * Confirmation handler for a reload. Only a positive answer calls checkDbStateAndRestart() on the
 * tools panel; a negative answer leaves the running state untouched.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.ConfirmListener;

class ReloadConfirmListener implements ConfirmListener {
    final ToolsPanel toolsPanel;

    ReloadConfirmListener(ToolsPanel toolsPanel) {
        this.toolsPanel = toolsPanel;
    }

    @Override
    public void onClose(boolean result) {
        if (result) {
            toolsPanel.checkDbStateAndRestart();
        }
    }
}
