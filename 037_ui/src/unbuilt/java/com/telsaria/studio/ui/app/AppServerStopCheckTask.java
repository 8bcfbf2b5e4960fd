/*
 * Timer task, run on a background thread, that shows a warning through the controller's
 * notifications when a stop was requested but the app server does not yet report that it has
 * stopped.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.BackgroundThread;

import java.util.TimerTask;

class AppServerStopCheckTask extends TimerTask {

    final ServerController presenter;

    AppServerStopCheckTask(ServerController presenter) {
        this.presenter = presenter;
    }

    @BackgroundThread
    @Override
    public void run() {
        if (presenter.stopping && !presenter.appServer.isStopped()) {
            presenter.notifications.showWarning(presenter.messages.formatMessage("ToolsPanel.unableToStopAppServer2", new Object[0]));
        }
    }
}
