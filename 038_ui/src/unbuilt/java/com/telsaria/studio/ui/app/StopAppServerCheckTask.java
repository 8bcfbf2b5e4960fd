/*
 * Timer check on a non-UI thread: if the panel still marks the server started and the server
 * manager does not report it stopped, the user is notified.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.NonUiThread;

import java.util.TimerTask;

class StopAppServerCheckTask extends TimerTask {
    final ToolsPanel owner;

    StopAppServerCheckTask(ToolsPanel method) {
        this.owner = method;
    }

    @Override
    @NonUiThread
    public void run() {
        if (this.owner.started && !this.owner.serverManager.isStopped()) {
            this.owner.app.showNotification(this.owner.messages.formatMessage("ToolsPanel.unableToStopAppServer2", new Object[0]));
        }
    }
}
