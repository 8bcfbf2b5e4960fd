/*
 * Dialog button that requests the manual limited mode through the dialog's license, applies it
 * only when available, then closes with OK.
 */
package com.telsaria.studio.intellij.ui.events;

import com.telsaria.studio.backend.util.license.StateChange;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.event.ActionEvent;

class RemoteInstanceManualLimitedAction extends DialogWrapper.DialogWrapperAction {

    final ConcurrentLicenseUsageWindow dialog;

    RemoteInstanceManualLimitedAction(ConcurrentLicenseUsageWindow dialog, String key) {
        // DialogWrapperAction is an inner class of DialogWrapper, so the qualified super call
        // binds this button to that dialog instance.
        dialog.super(key);
        this.dialog = dialog;
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        StateChange stateChange = dialog.license.createStateChangeToManualLimitedMode();
        if (stateChange.isActionAvailable()) {
            stateChange.executePostAction();
        }
        dialog.close(DialogWrapper.OK_EXIT_CODE);
    }
}
