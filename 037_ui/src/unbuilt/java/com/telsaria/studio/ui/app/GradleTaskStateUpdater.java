/*
 * Syncs the server controller's menu items and buttons with a Gradle running-state event and
 * stores that state in gradleStarted. While running, the tools item reads as stop, the primary and
 * restart items and the start button are disabled, and the stop, stop-all and stop button controls
 * are enabled. When stopped, each of these controls flips, and the tools item reads as start.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.ServerStateEvent;
import com.telsaria.studio.ui.common.StudioFontIcon;

class GradleTaskStateUpdater implements Runnable {

    final ServerStateEvent gradleState;
    final ServerController panel;

    GradleTaskStateUpdater(ServerController panel, ServerStateEvent gradleState) {
        this.panel = panel;
        this.gradleState = gradleState;
    }

    @Override
    public void run() {
        panel.gradleStarted = gradleState.isRunning();
        if (gradleState.isRunning()) {
            panel.toolsItem.setText(panel.messages.getMessage("ToolsPanel.stop"));
            panel.setItemsEnabled(false, panel.primaryItem, panel.restartItem);
            panel.setItemsEnabled(true, panel.stopItem, panel.stopAllItem);
            // The action button shows a repeat icon while running and a play icon when stopped.
            panel.actionButton.setIcon(StudioFontIcon.REPEAT);
            panel.stopButton.setEnabled(true);
            panel.startButton.setEnabled(false);
        } else {
            panel.toolsItem.setText(panel.messages.getMessage("ToolsPanel.start"));
            panel.setItemsEnabled(true, panel.primaryItem, panel.restartItem);
            panel.setItemsEnabled(false, panel.stopItem, panel.stopAllItem);
            panel.actionButton.setIcon(StudioFontIcon.PLAY);
            panel.stopButton.setEnabled(false);
            panel.startButton.setEnabled(true);
        }
        // The tools item is enabled in both branches, after its text has been set.
        panel.setItemsEnabled(true, panel.toolsItem);
    }
}
