package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.ui.app.OptionsDialog;

class ConfirmDialogCloseHandler implements OptionsDialog.Listener {
    final Runnable action;
    final boolean refresh;
    final ProjectSelectionScreen screen;

    ConfirmDialogCloseHandler(ProjectSelectionScreen screen, Runnable action, boolean refresh) {
        this.screen = screen;
        this.action = action;
        this.refresh = refresh;
    }

    @Override
    public void onClose(int value) {
        // Negative values are ignored. A value of 1 ends the other sessions and runs the action. Every
        // non-negative value then sets read-only mode, true only for 0. When refresh is
        // set, the action also runs for values other than 1.
        if(value > -1) {
            if(value == 1){
                screen.sessionManager.terminateExistingNormalSessions();
                action.run();
            }
            screen.sessionManager.setReadOnlyMode(screen.config, value == 0);
            if(refresh && value != 1){
                action.run();
            }
        }
    }
}
