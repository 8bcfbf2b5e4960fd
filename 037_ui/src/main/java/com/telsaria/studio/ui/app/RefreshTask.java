/*
 * Timer task that marks the split panel and all its children for repaint inside the UI's
 * synchronous access, then cancels itself and purges cancelled tasks from the view's timer.
 */
package com.telsaria.studio.ui.app;

import java.util.TimerTask;

class RefreshTask extends TimerTask {

    final TimedSplitPanel splitPanel;

    RefreshTask(TimedSplitPanel splitPanel) {
        this.splitPanel = splitPanel;
    }

    @Override
    public void run() {
        splitPanel.getUI().accessSynchronously(splitPanel::markAsDirtyRecursive);
        // Cancelling on the first run means the 5 ms repeating schedule fires only once.
        cancel();
        splitPanel.view.timer.purge();
    }
}
