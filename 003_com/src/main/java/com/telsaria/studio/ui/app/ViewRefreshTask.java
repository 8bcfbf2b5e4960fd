/*
 * Runnable that stores one help-panel visibility event and, when run, passes it to the view's
 * onHelpPanelVisibilityChange handler.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.HelpPanelVisibleEvent;

class ViewRefreshTask implements Runnable {
    final HelpPanelVisibleEvent event;
    final ProjectView view;

    ViewRefreshTask(ProjectView view, HelpPanelVisibleEvent event) {
        this.view = view;
        this.event = event;
    }

    @Override
    public void run() {
        this.view.onHelpPanelVisibilityChange(this.event);
    }
}
