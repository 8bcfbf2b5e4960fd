/*
 * A horizontal split panel whose scheduleRefresh queues a one-shot repaint on the view's shared
 * timer after five milliseconds.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.HorizontalSplitPanel;

class RefreshingSplitPanel extends HorizontalSplitPanel {

    final ProjectView view;

    RefreshingSplitPanel(ProjectView view) {
        this.view = view;
    }

    void scheduleRefresh() {
        view.timer.schedule(new PurgeTimerTask(this), 5, 5);
    }
}
