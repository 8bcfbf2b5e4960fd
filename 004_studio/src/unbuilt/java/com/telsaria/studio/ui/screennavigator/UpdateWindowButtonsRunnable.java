package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.backend.groups.ProjectGroups;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.model.groups.ProjectGroupType;

/**
 * Shows the main window button only for legacy groups and the login button only for new groups.
 * Each caption is refreshed only when its button is shown.
 */
class UpdateWindowButtonsRunnable implements Runnable {
    final ChangeSet changes;
    final ScreensNavigator navigator;

    UpdateWindowButtonsRunnable(ScreensNavigator navigator, ChangeSet changes) {
        this.navigator = navigator;
        this.changes = changes;
    }

    @Override
    public void run() {
        // The change set must hold a ProjectGroupType under "baseProjectsGroup", or the cast
        // fails.
        if (ProjectGroups.isLegacyGroup((ProjectGroupType) changes.get("baseProjectsGroup"))) {
            navigator.mainWindowButton.setVisible(true);
            navigator.updateWindowCaptions();
        } else {
            navigator.mainWindowButton.setVisible(false);
        }
        if (ProjectGroups.isNewGroup((ProjectGroupType) changes.get("baseProjectsGroup"))) {
            navigator.loginWindowButton.setVisible(true);
            navigator.updateWindowCaptions();
        } else {
            navigator.loginWindowButton.setVisible(false);
        }
    }
}
