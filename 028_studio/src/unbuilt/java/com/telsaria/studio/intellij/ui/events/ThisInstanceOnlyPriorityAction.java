/*
 * Dialog button that requests priority mode through the dialog's license, applies it only when
 * available, then closes the dialog with the OK code.
 */
package com.telsaria.studio.intellij.ui.events;

import com.telsaria.studio.backend.util.license.StateChange;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.event.ActionEvent;

class ThisInstanceOnlyPriorityAction extends DialogWrapper.DialogWrapperAction {

    final ConcurrentLicenseUsageWindow dialog;

    ThisInstanceOnlyPriorityAction(ConcurrentLicenseUsageWindow dialog, String key) {
        // The qualified super call is needed because DialogWrapperAction is an inner class of
        // DialogWrapper.
        dialog.super(key);
        this.dialog = dialog;
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        StateChange stateChange = dialog.license.createStateChangeToPriorityMode();
        if (stateChange.isActionAvailable()) {
            stateChange.executePostAction();
        }
        dialog.close(DialogWrapper.OK_EXIT_CODE);
    }
}
