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
        // Below 70 the panel collapses and the tools search button gets focus. At 70 or more the style is
        // removed and the navigator tree gets focus if open.
        if (splitPosition < 70.0F) {
            if (!this.view.isMainSplitPanelCollapsed()) {
                this.view.mainSplitPanel.addStyleName("right-splitter-mode");
            }
            if (splitPosition > this.view.mainSplitPanel.getMinSplitPosition()) {
                // This overload measures from the first side, so the first region collapses to
                // zero.
                this.view.mainSplitPanel.setSplitPosition(0.0F);
            }
            this.view.toolsPanel.focusSearchBtn();
            return;
        }
        this.view.mainSplitPanel.removeStyleName("right-splitter-mode");
        this.view.navigator.focusTreeIfOpened();
    }
}
