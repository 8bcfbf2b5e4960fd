package com.telsaria.studio.ui.app;

/**
 * Runnable that asks the panel's task runner to refresh its status.
 */
class StatusRefreshTask implements Runnable {

    final ServerController panel;

    StatusRefreshTask(ServerController panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.taskRunner.refreshStatus();
    }
}
