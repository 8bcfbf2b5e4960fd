package com.telsaria.studio.ui.app;

class ConfirmDialogListener implements OptionsDialog.Listener {
    final ToolsPanel app;

    ConfirmDialogListener(final ToolsPanel app) {
        this.app = app;
    }

    @Override
    public void onClose(int closeAction) {
        // Code 0 updates the database, 1 creates it and 2 runs the project as it is; any other
        // code (cancel) is ignored.
        switch (closeAction) {
            case 0:
                app.generateUpdateScriptsAndUpdateDatabase();
                break;
            case 1:
                app.generateInitScriptsAndCreateDatabase();
                break;
            case 2:
                app.restartProject();
                break;
        }
    }
}
