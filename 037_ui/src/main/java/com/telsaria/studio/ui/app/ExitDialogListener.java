package com.telsaria.studio.ui.app;

/**
 * Maps the missing database dialog's close code to an action; codes other than 0, 1 and 2 do
 * nothing.
 */
class ExitDialogListener implements OptionsDialog.Listener {
    final ToolsPanel app;

    ExitDialogListener(final ToolsPanel app) {
        this.app = app;
    }

    @Override
    public void onClose(int closeAction) {
        switch (closeAction) {
            case 0:
                app.generateInitScriptsAndCreateDatabase();
                break;
            case 1:
                app.generateDbUpdatesButtonFactory.openDbManager();
                break;
            case 2:
                app.restartProject();
                break;
        }
    }
}
