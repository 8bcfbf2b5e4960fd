package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.app.DialogListener;

/**
 * Closing with any button index needs no follow-up, so onClose does nothing.
 */
class EmptyCloseListener implements DialogListener {
    final UpdateDetailsListener owner;

    EmptyCloseListener(UpdateDetailsListener updateDetailsListener) {
        owner = updateDetailsListener;
    }

    public void onClose(int i) {
    }
}
