package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.pm.RunningProjectWatcher;

/**
 * Runnable that asks the project's running watcher to check the app server's running state now.
 */
class StatusRefreshTask implements Runnable {

    final ToolsPanel panel;

    StatusRefreshTask(ToolsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.app.getBean(RunningProjectWatcher.class).checkRunning();
    }
}
