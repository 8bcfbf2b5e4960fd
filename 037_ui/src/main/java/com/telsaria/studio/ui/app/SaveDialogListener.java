package com.telsaria.studio.ui.app;

class SaveDialogListener implements CloseCallback {
    final ToolsPanel app;

    SaveDialogListener(final ToolsPanel app) {
        this.app = app;
    }

    @Override
    public void onClose(int closeAction) {
        // Only code 0 saves and exits; every other code does nothing.
        switch (closeAction) {
            case 0:
                app.saveAndExit();
                break;
        }
    }
}
