/*
 * Runs once on a timer thread to repaint a split panel under the UI session lock, then removes
 * itself from the shared timer.
 */
package com.telsaria.studio.ui.app;

import java.util.TimerTask;

class PurgeTimerTask extends TimerTask {

    final RefreshingSplitPanel splitPanel;

    PurgeTimerTask(RefreshingSplitPanel splitPanel) {
        this.splitPanel = splitPanel;
    }

    @Override
    public void run() {
        splitPanel.getUI().accessSynchronously(splitPanel::markAsDirtyRecursive);
        cancel();
        splitPanel.view.timer.purge();
    }
}
