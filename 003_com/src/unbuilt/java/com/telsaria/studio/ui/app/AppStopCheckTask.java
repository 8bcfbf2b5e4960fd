package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.BackgroundTask;

import java.util.TimerTask;

class AppStopCheckTask extends TimerTask {

    final ToolsPanel panel;

    AppStopCheckTask(ToolsPanel panel) {
        this.panel = panel;
    }

    @Override
    @BackgroundTask
    public void run() {
        // Acts only if the app is still flagged running when the timer fires. A failed stop is
        // reported to the console and not retried.
        if (panel.appRunning) {
            boolean stopped = panel.projectActions.stopAppServer();
            if (!stopped) {
                panel.consoleView.appendText(panel.messages.format("ToolsPanel.unableToStopAppServer2"));
            }
        }
    }
}
