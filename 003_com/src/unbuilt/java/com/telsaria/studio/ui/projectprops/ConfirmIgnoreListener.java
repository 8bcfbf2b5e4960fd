/*
 * Receives the answer of the ignore-update confirmation. Only a confirmed close makes the owning
 * listener dismiss its row.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.common.CloseCallback;

class ConfirmIgnoreListener implements CloseCallback {
    final IgnoreUpdateListener owner;

    ConfirmIgnoreListener(IgnoreUpdateListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClose(boolean confirmed) {
        if (confirmed) {
            this.owner.dismissRow();
        }

    }
}
