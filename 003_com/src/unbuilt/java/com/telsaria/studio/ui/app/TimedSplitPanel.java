/*
 * Split panel whose scheduleRefresh queues a repaint on the view's timer after 5 ms; the task
 * cancels itself after one run.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.HorizontalSplitPanel;

class TimedSplitPanel extends HorizontalSplitPanel {
    final ProjectView view;

    TimedSplitPanel(ProjectView view) {
        this.view = view;
    }

    void scheduleRefresh() {
        this.view.timer.schedule(new SplitPanelRefreshTask(this), 5L, 5L);
    }
}
