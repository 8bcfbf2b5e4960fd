/*
 * Handles position changes of the left splitter, treating positions below 70 as a request to
 * collapse the navigator.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.settings.NavigatorSettings;
import com.vaadin.ui.AbstractSplitPanel;

import org.apache.commons.lang.StringUtils;

class LeftSplitterListener implements AbstractSplitPanel.SplitPositionChangeListener {
    final ProjectView view;

    LeftSplitterListener(ProjectView view) {
        this.view = view;
    }

    @Override
    public void onSplitPositionChanged(AbstractSplitPanel.SplitPositionChangeEvent event) {
        float position = event.getSplitPosition();
        // Below 70, the collapsed style is added once, the splitter snaps to 0 unless it is
        // already at the minimum, and the navigator-expanded setting is cleared.
        if (position < 70) {
            if (!StringUtils.contains(view.leftSplitPanel.getStyleName(), "left-splitter-mode")) {
                view.leftSplitPanel.addStyleName("left-splitter-mode");
            }
            if (position > view.leftSplitPanel.getMinSplitPosition()) {
                view.leftSplitPanel.setSplitPosition(0, true);
            }

            // The project is saved only when the stored setting actually changes, so repeated
            // small drags do not write it again.
            if (NavigatorSettings.isNavigatorExpanded(view.project)) {
                NavigatorSettings.setNavigatorExpanded(view.project, false);
                view.projectStorage.save(view.project);
            }
        } else {
            // At 70 or above, only the style is removed; the expanded setting is not restored
            // here.
            view.leftSplitPanel.removeStyleName("left-splitter-mode");
        }
    }
}
