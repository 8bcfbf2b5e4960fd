package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.HelpPanelEvent;

class ViewRefreshTask implements Runnable {
    final HelpPanelEvent event;
    final ProjectView view;

    ViewRefreshTask(ProjectView view, HelpPanelEvent event) {
        this.view = view;
        this.event = event;
    }

    @Override
    public void run() {
        // Shows or hides the help panel according to the event.
        this.view.updateHelpPanel(this.event.isVisible());
    }
}
