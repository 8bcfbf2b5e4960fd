/*
 * Horizontal split panel whose scheduleRefresh asks the view's shared timer to repaint it after 5
 * ms. The RefreshTask cancels itself after one run.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.HorizontalSplitPanel;

class DelayedRefreshSplitPanel extends HorizontalSplitPanel {
    final ProjectView view;

    DelayedRefreshSplitPanel(ProjectView view) {
        this.view = view;
    }

    void scheduleRefresh() {
        view.refreshTimer.schedule(new RefreshTask(this), 5L, 5L);
    }
}
