/*
 * Close handler for the exit dialog. Action 0 exits, 1 stops the project through projectManager
 * and 2 cancels; any other index is ignored.
 */
package com.telsaria.studio.ui.app;

class ExitDialogListener implements CloseCallback {
    final ServerController app;

    ExitDialogListener(final ServerController app) {
        this.app = app;
    }

    @Override
    public void onClose(int closeAction) {
        switch (closeAction) {
            case 0:
                app.exit();
                break;
            case 1:
                app.projectManager.stop();
                break;
            case 2:
                app.cancel();
                break;
        }
    }
}
