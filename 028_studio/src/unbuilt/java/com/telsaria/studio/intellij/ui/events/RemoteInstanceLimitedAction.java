/*
 * Dialog button that asks the dialog's license for a move to the manual limited mode and runs the
 * post-action only when one is available.
 */
package com.telsaria.studio.intellij.ui.events;

import com.telsaria.studio.backend.util.license.StateChange;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.event.ActionEvent;

class RemoteInstanceLimitedAction extends DialogWrapper.DialogWrapperAction {

    final ConcurrentLicenseUsageWindow dialog;

    RemoteInstanceLimitedAction(ConcurrentLicenseUsageWindow dialog, String key) {
        dialog.super(key);
        this.dialog = dialog;
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        StateChange stateChange = dialog.license.createStateChangeToManualLimitedMode();
        if (stateChange.isActionAvailable()) {
            stateChange.executePostAction();
        }
        // The dialog closes with the OK code even when no state change was available.
        dialog.close(DialogWrapper.OK_EXIT_CODE);
    }
}
