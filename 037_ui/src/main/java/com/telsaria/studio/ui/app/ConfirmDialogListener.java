package com.telsaria.studio.ui.app;

class ConfirmDialogListener implements CloseCallback {
    final ToolsPanel app;

    ConfirmDialogListener(final ToolsPanel app) {
        this.app = app;
    }

    @Override
    public void onClose(int closeAction) {
        // Code 0 saves, 1 exits and 2 cancels; any other code is ignored.
        switch (closeAction) {
            case 0:
                app.save();
                break;
            case 1:
                app.exit();
                break;
            case 2:
                app.cancel();
                break;
        }
    }
}
