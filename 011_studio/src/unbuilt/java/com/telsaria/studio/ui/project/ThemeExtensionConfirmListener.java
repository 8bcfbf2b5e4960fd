/*
 * Carries out theme-extension creation after the user answers the dialog opened by
 * confirmCreateThemeExtension; a declined dialog does nothing.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.event.ProjectModelChangedEvent;
import com.telsaria.studio.ui.common.ConfirmListener;

class ThemeExtensionConfirmListener implements ConfirmListener {
    final String themeName;
    final ProjectNavigatorContent navigator;

    ThemeExtensionConfirmListener(ProjectNavigatorContent navigator, String themeName) {
        this.navigator = navigator;
        this.themeName = themeName;
    }

    @Override
    public void onClose(boolean actionConfirmed) {
        if (actionConfirmed) {
            // For base groups that support web themes, the project's web-themes flag is first
            // switched on inside a model-changed event. The extension itself is created in every
            // confirmed case.
            if (ProjectGroups.supportsWebThemes(navigator.project.getBaseProjectsGroup())) {
                ProjectModelChangedEvent updateEvent = new ProjectModelChangedEvent(navigator.project, this);
                navigator.project.setWebThemes(true);
                updateEvent.publish(navigator.eventBus);
            }

            navigator.createThemeExtension(themeName);
        }
    }
}
