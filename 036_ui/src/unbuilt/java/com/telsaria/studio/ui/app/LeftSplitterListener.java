/*
 * Reacts to moves of the view's left splitter. Below 70, it adds the left-splitter-mode class,
 * snaps the splitter to 0 and clears the history's availability flag; at 70 or more, it removes
 * the class.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.history.HistoryAvailability;
import com.vaadin.ui.AbstractSplitPanel;

import org.apache.commons.lang.StringUtils;

class LeftSplitterListener implements AbstractSplitPanel.SplitPositionChangeListener {

    final ProjectView view;

    LeftSplitterListener(ProjectView view) {
        this.view = view;
    }

    @Override
    public void onSplitPositionChanged(AbstractSplitPanel.SplitPositionChangeEvent event) {
        float splitPosition = event.getSplitPosition();
        // E.g. a move to 50 adds the class and snaps the splitter, while a move to 80 only removes
        // the class.
        if (splitPosition < 70) {
            // The check keeps repeated events from adding the class a second time.
            if (!StringUtils.contains(view.leftSplitter.getStyleName(), "left-splitter-mode")) {
                view.leftSplitter.addStyleName("left-splitter-mode");
            }
            if (splitPosition > view.leftSplitter.getMinSplitPosition()) {
                // The second argument is Vaadin's reverse flag, so this 0 is measured from the
                // second component's side.
                view.leftSplitter.setSplitPosition(0, true);
            }
            // History is saved only when the flag actually changes, so repeated small moves do not
            // rewrite it.
            if (HistoryAvailability.isAvailable(view.history)) {
                HistoryAvailability.setAvailable(view.history, false);
                view.historyManager.save(view.history);
            }
        } else {
            view.leftSplitter.removeStyleName("left-splitter-mode");
        }
    }
}
