/*
 * Horizontal split panel that can schedule a repaint of itself on the view's timer, 5 ms later.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.HorizontalSplitPanel;

class TimedSplitPanel extends HorizontalSplitPanel {

    final ProjectView view;

    TimedSplitPanel(ProjectView view) {
        this.view = view;
    }

    void scheduleRefresh() {
        view.timer.schedule(new RefreshTask(this), 5, 5);
    }
}
