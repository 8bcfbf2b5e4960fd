/*
 * Runnable that brings source in line with target: when the two views differ it calls
 * source.copyFrom(target); when they are equal it does nothing.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.ed.view.ViewEditor;
import com.telsaria.studio.common.model.View;

class ViewSyncTask implements Runnable {
    final View source;
    final View target;
    final ViewEditor owner;

    ViewSyncTask(ViewEditor owner, View source, View target) {
        this.owner = owner;
        this.source = source;
        this.target = target;
    }

    @Override
    public void run() {
        if (!source.equals(target)) {
            source.copyFrom(target);
        }
    }
}
