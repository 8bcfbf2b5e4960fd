package com.telsaria.studio.ui.app;

import java.util.TimerTask;

class GradleTaskEndTask extends TimerTask {

    final ServerController panel;

    GradleTaskEndTask(ServerController panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.log.debug("onGradleTaskEnd(): started=" + panel.gradleStarted);
        // Timer threads run outside the UI request, so the update goes through accessSynchronously
        // under the session lock.
        panel.ui.accessSynchronously(new GradleTaskEndUpdater(this));
    }
}
