package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.ed.view.ViewEditor;
import com.telsaria.studio.common.model.ViewDescriptor;

/**
 * Same behaviour as ViewSyncRunnable: source takes target's state only when they differ.
 */
class ViewSyncTask implements Runnable {
    final ViewDescriptor source;
    final ViewDescriptor target;
    final ViewEditor owner;

    ViewSyncTask(ViewEditor owner, ViewDescriptor source, ViewDescriptor target) {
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
