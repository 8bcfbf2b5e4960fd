/*
 * Applies the same 70 threshold to the right splitter: below it, the right-splitter-mode class is
 * added once and the position snaps to 0 when above the minimum. At 70 or more, the class is
 * removed. History is left untouched.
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
        float splitPosition = event.getSplitPosition();
        if (splitPosition < 70) {
            if (!StringUtils.contains(view.rightSplitter.getStyleName(), "right-splitter-mode")) {
                view.rightSplitter.addStyleName("right-splitter-mode");
            }
            if (splitPosition > view.rightSplitter.getMinSplitPosition()) {
                // Without the reverse flag, this 0 is counted from the first component's side.
                view.rightSplitter.setSplitPosition(0);
            }
        } else {
            view.rightSplitter.removeStyleName("right-splitter-mode");
        }
    }
}
