package com.telsaria.studio.ui.app;

import java.util.TimerTask;

/**
 * Re-renders the console view and scrolls to its end when the content has changed.
 */
class ConsoleRefreshTask extends TimerTask {
    final ConsolePanel panel;

    ConsoleRefreshTask(ConsolePanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        if (panel.changed) {
            panel.rewriteLabelValue();
            panel.scrollDown();
            // The flag is reset after rendering, so later ticks skip rendering until new content
            // arrives.
            panel.changed = false;
        }
    }
}
