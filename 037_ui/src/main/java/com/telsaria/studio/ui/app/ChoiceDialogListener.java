package com.telsaria.studio.ui.app;

class ChoiceDialogListener implements OptionsDialog.Listener {
    final ToolsPanel app;

    ChoiceDialogListener(ToolsPanel app) {
        this.app = app;
    }

    @Override
    public void onClose(int closeAction) {
        if (closeAction == 0) {
            app.projectControl.stopProject();
            // The flag is set only after stopProject() returns, so a stop that throws leaves it unset.
            app.closingProject = true;
        } else if (closeAction == 1) {
            app.modelHolder.closeProject();
        }
    }
}
