package com.telsaria.studio.ui.app;

import java.util.TimerTask;

/**
 * One-shot task that repaints the split panel and then cancels itself.
 */
class SplitPanelRefreshTask extends TimerTask {
    final TimedSplitPanel panel;

    SplitPanelRefreshTask(TimedSplitPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        this.panel.getUI().accessSynchronously(this.panel::markAsDirtyRecursive);
        // Stops the periodic schedule. purge then removes the cancelled task from the shared
        // timer's queue.
        cancel();
        this.panel.view.timer.purge();
    }
}
