/*
 * Handles position changes of the right splitter, collapsing the right panel when the splitter
 * goes below 70.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.AbstractSplitPanel;

class RightSplitterListener implements AbstractSplitPanel.SplitPositionChangeListener {
    final ProjectView view;

    RightSplitterListener(ProjectView view) {
        this.view = view;
    }

    @Override
    public void onSplitPositionChanged(AbstractSplitPanel.SplitPositionChangeEvent event) {
        float position = event.getSplitPosition();
        // Below 70, the collapsed style is added if missing and the splitter snaps to 0 unless
        // already at the minimum. rightPanel is notified on every such change. At 70 or above, the
        // style is removed and rightPanelContent is told it is expanded.
        if (position < 70) {
            if (!view.isRightSplitterMode()) {
                view.rightSplitPanel.addStyleName("right-splitter-mode");
            }
            if (position > view.rightSplitPanel.getMinSplitPosition()) {
                view.rightSplitPanel.setSplitPosition(0);
            }
            view.rightPanel.onCollapsed();
        } else {
            view.rightSplitPanel.removeStyleName("right-splitter-mode");
            view.rightPanelContent.onExpanded();
        }
    }
}
