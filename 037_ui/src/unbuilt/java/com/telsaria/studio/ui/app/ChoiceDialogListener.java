package com.telsaria.studio.ui.app;

class ChoiceDialogListener implements CloseCallback {
    final ServerController app;

    ChoiceDialogListener(ServerController app) {
        this.app = app;
    }

    @Override
    public void onClose(int closeAction) {
        if (closeAction == 0) {
            app.server.start();
            // The flag is set only after start() returns, so a start that throws leaves it unset.
            app.started = true;
        } else if (closeAction == 1) {
            app.stateManager.close();
        }
    }
}
