/*
 * Collapses the tools split when its splitter is dragged below 70. The right-splitter-mode style
 * is added once, and the position snaps to 0 if it is above the minimum. At 70 or more the style
 * is removed.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.AbstractSplitPanel;

import org.apache.commons.lang.StringUtils;

class RightSplitterListener implements AbstractSplitPanel.SplitPositionChangeListener {

    final ProjectView view;

    RightSplitterListener(ProjectView view) {
        this.view = view;
    }

    @Override
    public void onSplitPositionChanged(AbstractSplitPanel.SplitPositionChangeEvent event) {
        if (event.getSplitPosition() < 70) {
            if (!StringUtils.contains(view.toolsSplit.getStyleName(), "right-splitter-mode"))
                view.toolsSplit.addStyleName("right-splitter-mode");
            if (event.getSplitPosition() > view.toolsSplit.getMinSplitPosition())
                view.toolsSplit.setSplitPosition(0f);
        } else {
            view.toolsSplit.removeStyleName("right-splitter-mode");
        }
    }
}
