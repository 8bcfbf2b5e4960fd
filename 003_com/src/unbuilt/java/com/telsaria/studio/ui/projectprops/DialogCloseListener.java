/*
 * Close callback for the update details dialog. It takes no action for any option.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.app.CloseCallback;

class DialogCloseListener implements CloseCallback {
    final UpdateDetailsListener owner;

    DialogCloseListener(UpdateDetailsListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClose(int option) {
    }
}
