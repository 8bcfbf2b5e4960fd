/*
 * Timer task that marks the owning split panel and its children dirty while holding the UI lock.
 * It then cancels itself and purges the view's shared timer, so it acts once despite its repeating
 * schedule.
 */
package com.telsaria.studio.ui.app;

import java.util.TimerTask;

class RefreshTask extends TimerTask {
    final DelayedRefreshSplitPanel owner;

    RefreshTask(DelayedRefreshSplitPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.getUI().accessSynchronously(owner::markAsDirtyRecursive);
        cancel();
        owner.view.refreshTimer.purge();
    }
}
