package com.telsaria.studio.ui.app;

class ChoiceDialogListener implements OptionsDialog.Listener {
    final ToolsPanel toolsPanel;

    ChoiceDialogListener(ToolsPanel toolsPanel) {
        this.toolsPanel = toolsPanel;
    }

    @Override
    public void onClose(int closeAction) {
        if (closeAction == 0) {
            toolsPanel.projectControl.stopProject();
            // The flag is set only after stopProject() returns, so a stop that throws leaves it unset.
            toolsPanel.closingProject = true;
        } else if (closeAction == 1) {
            toolsPanel.modelHolder.closeProject();
        }
    }
}
