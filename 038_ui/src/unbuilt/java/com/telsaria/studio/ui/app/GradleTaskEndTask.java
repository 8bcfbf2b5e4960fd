/*
 * Timer task run when a build task ends: inside the UI lock it re-enables the task menu and,
 * unless the server is started, the start and debug-start items.
 */
package com.telsaria.studio.ui.app;

import java.util.TimerTask;

class GradleTaskEndTask extends TimerTask {
    final ToolsPanel owner;

    GradleTaskEndTask(ToolsPanel method) {
        this.owner = method;
    }

    @Override
    public void run() {
        this.owner.log.debug("onGradleTaskEnd(): started=" + this.owner.started);
        this.owner.ui.accessSynchronously(() -> {
            this.owner.taskMenuItem.setEnabled(true);
            if (!this.owner.started) {
                this.owner.setItemsEnabled(true, this.owner.startItem, this.owner.startDebugItem);
            }
        });
    }
}
