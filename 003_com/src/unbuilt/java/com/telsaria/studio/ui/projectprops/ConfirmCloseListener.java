package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.ui.app.CloseCallback;

class ConfirmCloseListener implements CloseCallback {

    final Runnable action;
    final boolean runOnDismiss;
    final ProjectSelectionScreen owner;

    ConfirmCloseListener(ProjectSelectionScreen owner, Runnable action, boolean runOnDismiss) {
        this.owner = owner;
        this.action = action;
        this.runOnDismiss = runOnDismiss;
    }

    @Override
    public void onClose(int response) {
        // Negative responses do nothing: no choice is saved and the action does not run.
        if (response > -1) {
            if (response == 1) {
                owner.accessController.confirm();
                action.run();
            }
            // Saves true only for response 0. Response 1 runs the action once and saves false.
            // Response 0 or 2 runs it only when runOnDismiss is set.
            owner.accessController.saveChoice(owner.studioSettings, response == 0);
            if (runOnDismiss && response != 1) {
                action.run();
            }
        }

    }

}
