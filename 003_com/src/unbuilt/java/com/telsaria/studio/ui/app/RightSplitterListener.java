package com.telsaria.studio.ui.app;

import com.vaadin.ui.AbstractSplitPanel;

class RightSplitterListener implements AbstractSplitPanel.SplitPositionChangeListener {
    final ProjectView view;

    RightSplitterListener(ProjectView view) {
        this.view = view;
    }

    @Override
    public void onSplitPositionChanged(AbstractSplitPanel.SplitPositionChangeEvent event) {
        float splitPosition = event.getSplitPosition();
        // Below 70 the panel collapses and the sidebar is updated. At 70 or more the style is
        // removed and the navigator is restored.
        if (splitPosition < 70.0F) {
            if (!this.view.isRightSplitterMode()) {
                this.view.mainSplit.addStyleName("right-splitter-mode");
            }
            if (splitPosition > this.view.mainSplit.getMinSplitPosition()) {
                // This overload measures from the first side, so the first region collapses to
                // zero.
                this.view.mainSplit.setSplitPosition(0.0F);
            }
            this.view.sidebar.update();
            return;
        }
        this.view.mainSplit.removeStyleName("right-splitter-mode");
        this.view.navigator.restore();
    }
}
