/*
 * Timer task that, when run, shows a tray notification on the panel's notifier if the panel's
 * running flag is set and its server controller does not report the server as stopped.
 */
package com.telsaria.studio.ui.app;

import java.util.TimerTask;

class StopServerCheckTask extends TimerTask {
    final ToolsPanel toolsPanel;

    StopServerCheckTask(ToolsPanel toolsPanel) {
        this.toolsPanel = toolsPanel;
    }

    @com.telsaria.studio.common.BackgroundThread
    @Override
    public void run() {
        if (toolsPanel.running && !toolsPanel.serverController.isStopped()) {
            toolsPanel.notifier.showTrayNotification(toolsPanel.messages.formatMessage("ToolsPanel.unableToStopAppServer2", new Object[0]));
        }
    }
}
