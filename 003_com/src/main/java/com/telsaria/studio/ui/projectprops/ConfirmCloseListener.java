package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.ui.app.OptionsDialog;

public class ConfirmCloseListener implements OptionsDialog.Listener {

    final Runnable action;
    final boolean runOnDismiss;
    final ProjectSelectionScreen owner;

    public ConfirmCloseListener(ProjectSelectionScreen owner, Runnable action, boolean runOnDismiss) {
        this.owner = owner;
        this.action = action;
        this.runOnDismiss = runOnDismiss;
    }

    @Override
    public void onClose(int response) {
        // Negative responses do nothing: the mode is not changed and the action does not run.
        if (response > -1) {
            if (response == 1) {
                owner.sessionManager.terminateExistingNormalSessions();
                action.run();
            }
            // Read-only mode is set only for response 0. Response 1 ends the other sessions, runs
            // the action once and clears read-only mode.
            // Response 0 or 2 runs it only when runOnDismiss is set.
            owner.sessionManager.setReadOnlyMode(owner.config, response == 0);
            if (runOnDismiss && response != 1) {
                action.run();
            }
        }

    }

}
