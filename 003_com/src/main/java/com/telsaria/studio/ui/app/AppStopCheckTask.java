/*
 * Timer task that, when the panel's started flag is set, asks the project control to stop the
 * project and prints a console message if that call reports failure.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.NewBackgroundThread;

import java.util.TimerTask;

class AppStopCheckTask extends TimerTask {

    final ToolsPanel panel;

    AppStopCheckTask(ToolsPanel panel) {
        this.panel = panel;
    }

    @Override
    @NewBackgroundThread
    public void run() {
        if (panel.started) {
            boolean stopped = panel.projectControl.stopProject();
            if (!stopped) {
                panel.console.println(panel.msg.format("ToolsPanel.unableToStopAppServer2"));
            }
        }
    }
}
