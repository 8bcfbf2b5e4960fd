/*
 * Timer task that logs the panel's started flag, then passes a GradleTaskEndUpdater to
 * panel.app.accessSynchronously so the end-of-task UI update runs under that call.
 */
package com.telsaria.studio.ui.app;

import java.util.TimerTask;

class GradleTaskEndTask extends TimerTask {

    final ToolsPanel panel;

    GradleTaskEndTask(ToolsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.log.debug("onGradleTaskEnd(): started=" + panel.started);
        panel.app.accessSynchronously(new GradleTaskEndUpdater(this));
    }
}
