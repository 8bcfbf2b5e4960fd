/*
 * Runnable that brings source in line with target: when the two views are not equal it calls
 * source.copyFrom(target), and equal views are left as they are.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.ed.view.ViewEditor;
import com.telsaria.studio.common.model.View;

class ViewSyncRunnable implements Runnable {
    final View source;
    final View target;
    final ViewEditor owner;

    ViewSyncRunnable(ViewEditor owner, View source, View target) {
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
