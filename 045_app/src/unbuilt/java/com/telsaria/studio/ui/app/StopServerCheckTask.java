package com.telsaria.studio.ui.app;

import java.util.TimerTask;

class StopServerCheckTask extends TimerTask {
    final ToolsPanel app2;

    StopServerCheckTask(ToolsPanel app2) {
        this.app2 = app2;
    }

    @com.telsaria.studio.common.BackgroundThread
    @Override
    public void run() {
        if (app2.running && !app2.serverController.isStopped()) {
            app2.notifier.showTrayNotification(app2.messages.formatMessage("ToolsPanel.unableToStopAppServer2", new Object[0]));
        }
    }
}
