/*
 * Timer task that logs the running flag and then takes the app's UI lock. Under the lock it
 * re-enables the start item, and also the deploy and undeploy items when the app is not running.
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
        panel.logger.debug("onGradleTaskEnd(): started=" + panel.appRunning);

        panel.app.accessSynchronously(() -> {
            panel.startItem.setEnabled(true);
            if (!panel.appRunning) {
                panel.setItemsEnabled(true, panel.deployItem, panel.undeployItem);
            }
        });
    }
}
