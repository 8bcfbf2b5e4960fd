/*
 * Shows or hides the main-window and login-window link buttons according to the project's base
 * projects group, and refreshes captions when a button is shown. It is queued by the navigator
 * after a baseProjectsGroup change.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.events.Changes;

class UpdateWindowButtonsRunnable implements Runnable {
    final Changes changes;
    final ScreensNavigator navigator;

    UpdateWindowButtonsRunnable(ScreensNavigator navigator, Changes changes) {
        this.navigator = navigator;
        this.changes = changes;
    }

    @Override
    public void run() {
        // Runs after a change of "baseProjectsGroup"; the project already holds the new group.
        if (BaseProjectVersions.platform_5_6_plus(navigator.project.getBaseProjectsGroup())) {
            navigator.mainWindowButton.setVisible(true);
            navigator.updateWindowCaptions();
        } else {
            navigator.mainWindowButton.setVisible(false);
        }
        // The two checks are independent: a group that passes only the first check shows the
        // main-window button and hides the login-window one.
        if (BaseProjectVersions.platform_6_4_plus(navigator.project.getBaseProjectsGroup())) {
            navigator.loginWindowButton.setVisible(true);
            navigator.updateWindowCaptions();
        } else {
            navigator.loginWindowButton.setVisible(false);
        }
    }
}
