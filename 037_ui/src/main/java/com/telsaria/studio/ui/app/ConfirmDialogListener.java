/*
 * Routes the button index of a three-way close dialog to the tools panel: 0 saves, 1 exits and 2
 * cancels. Any other index, such as a dialog dismissed without a button, does nothing.
 */
package com.telsaria.studio.ui.app;

class ConfirmDialogListener implements CloseCallback {
    final ToolsPanel toolsPanel;

    ConfirmDialogListener(final ToolsPanel toolsPanel) {
        this.toolsPanel = toolsPanel;
    }

    @Override
    public void onClose(int closeAction) {
        switch (closeAction) {
            case 0:
                toolsPanel.save();
                break;
            case 1:
                toolsPanel.exit();
                break;
            case 2:
                toolsPanel.cancel();
                break;
        }
    }
}
