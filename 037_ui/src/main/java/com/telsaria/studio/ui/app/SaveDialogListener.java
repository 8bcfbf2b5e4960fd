/*
 * Close handler for the save prompt. Only action 0 runs saveAndExit() on the tools panel; every
 * other index closes the dialog without saving or exiting.
 */
package com.telsaria.studio.ui.app;

class SaveDialogListener implements CloseCallback {
    final ToolsPanel toolsPanel;

    SaveDialogListener(final ToolsPanel toolsPanel) {
        this.toolsPanel = toolsPanel;
    }

    @Override
    public void onClose(int closeAction) {
        switch (closeAction) {
            case 0:
                toolsPanel.saveAndExit();
                break;
        }
    }
}
