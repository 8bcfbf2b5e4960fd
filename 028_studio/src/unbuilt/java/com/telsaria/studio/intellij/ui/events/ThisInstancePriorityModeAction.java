/*
 * Dialog button that requests priority mode for this instance, runs the post-action only when
 * available, and closes with OK either way.
 */
package com.telsaria.studio.intellij.ui.events;

import com.telsaria.studio.backend.util.license.StateChange;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.event.ActionEvent;

class ThisInstancePriorityModeAction extends DialogWrapper.DialogWrapperAction {

    final ConcurrentLicenseUsageWindow dialog;

    ThisInstancePriorityModeAction(ConcurrentLicenseUsageWindow dialog, String key) {
        dialog.super(key);
        this.dialog = dialog;
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        // The license is reached through the dialog, so every button acts on the dialog's shared
        // license instance.
        StateChange stateChange = dialog.license.createStateChangeToPriorityMode();
        if (stateChange.isActionAvailable()) {
            stateChange.executePostAction();
        }
        dialog.close(DialogWrapper.OK_EXIT_CODE);
    }

}
