package com.telsaria.studio.ui.app;

class SaveDialogListener implements OptionsDialog.Listener {
    final ToolsPanel app;

    SaveDialogListener(final ToolsPanel app) {
        this.app = app;
    }

    @Override
    public void onClose(int closeAction) {
        // Only code 0 updates the database (with init scripts where missing); every other code
        // does nothing.
        switch (closeAction) {
            case 0:
                app.generateInitScriptsAndUpdateDatabase();
                break;
        }
    }
}
