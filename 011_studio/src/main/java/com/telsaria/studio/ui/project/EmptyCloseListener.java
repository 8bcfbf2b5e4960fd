/*
 * Options dialog listener whose onClose ignores every option index, so closing the dialog triggers
 * no action here.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.app.OptionsDialog;

class EmptyCloseListener implements OptionsDialog.Listener {
    final UpdateDetailsListener owner;

    EmptyCloseListener(UpdateDetailsListener updateDetailsListener) {
        owner = updateDetailsListener;
    }

    public void onClose(int i) {
    }
}
