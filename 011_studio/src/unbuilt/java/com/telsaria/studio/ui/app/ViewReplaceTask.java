/*
 * Updates the existing view object in place from the new one, skipping the copy when both are
 * already equal, so holders of the old reference see the new state.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.model.View;

class ViewReplaceTask implements Runnable {
    final View oldView;
    final View newView;
    final ConfigSyncListener owner;

    ViewReplaceTask(ConfigSyncListener owner, View oldView, View newView) {
        this.owner = owner;
        this.oldView = oldView;
        this.newView = newView;
    }

    @Override
    public void run() {
        if (!oldView.equals(newView)) {
            oldView.copyFrom(newView);
        }
    }
}
