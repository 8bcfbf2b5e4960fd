/*
 * Handles moves of the help split. A position under 70 adds the splitter-mode style, snaps the
 * split to zero and records that the help panel is hidden. A position of 70 or more only removes
 * the style.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.settings.SettingsHelper;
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
        if (splitPosition < 70.0F) {
            if (!StringUtils.contains(this.view.helpSplit.getStyleName(), "left-splitter-mode")) {
                this.view.helpSplit.addStyleName("left-splitter-mode");
            }
            // Snaps only when the position is above the panel's minimum. For example, 40 with a
            // minimum of 0 is set to 0, while a position already at the minimum is left alone.
            if (splitPosition > this.view.helpSplit.getMinSplitPosition()) {
                this.view.helpSplit.setSplitPosition(0.0F, true);
            }
            // The project settings are saved only when the help mark actually changed.
            if (SettingsHelper.isShowHelpPanel(this.view.project)) {
                SettingsHelper.setShowHelpPanel(this.view.project, false);
                this.view.projectsLoader.saveProjectAndSettings(this.view.project);
                return;
            }
            return;
        }
        this.view.helpSplit.removeStyleName("left-splitter-mode");
    }
}
