/*
 * Collapses the help split when its splitter is dragged below 70 and removes the collapsed styling
 * at 70 or more. Below 70, the left-splitter-mode style is added if not already present. The
 * position snaps to 0 if it is still above the minimum, and a project recorded as expanded is
 * saved as collapsed.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.AbstractSplitPanel;

import org.apache.commons.lang.StringUtils;

import com.telsaria.studio.backend.ProjectOptions;

class LeftSplitterListener implements AbstractSplitPanel.SplitPositionChangeListener {

    final ProjectView view;

    LeftSplitterListener(ProjectView view) {
        this.view = view;
    }

    @Override
    public void onSplitPositionChanged(AbstractSplitPanel.SplitPositionChangeEvent event) {
        if (event.getSplitPosition() < 70) {
            if (!StringUtils.contains(view.helpSplit.getStyleName(), "left-splitter-mode"))
                view.helpSplit.addStyleName("left-splitter-mode");
            if (event.getSplitPosition() > view.helpSplit.getMinSplitPosition())
                view.helpSplit.setSplitPosition(0f, true);

            // remember the collapsed panel in the project settings
            if (ProjectOptions.isLeftPanelExpanded(view.project)) {
                ProjectOptions.setLeftPanelExpanded(view.project, false);
                // Saving only on the expanded-to-collapsed change means repeated drags below 70
                // write the project once.
                view.projectStore.save(view.project);
            }
        } else {
            view.helpSplit.removeStyleName("left-splitter-mode");
        }
    }
}
