/*
 * Answer handler for the dialog built by ShowExternalChangeDialog: a confirmed answer re-enables
 * the project view reached through the dialog's owner, and a declined one leaves it as is.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.common.ConfirmListener;

class ExternalChangeListener
    implements ConfirmListener {
    final ShowExternalChangeDialog dialog;

    public void onClose(boolean confirmed) {
        if (confirmed) {
            dialog.owner.projectView.setEnabled(true);
        }
    }

    ExternalChangeListener(ShowExternalChangeDialog dialog) {
        this.dialog = dialog;
    }
}
