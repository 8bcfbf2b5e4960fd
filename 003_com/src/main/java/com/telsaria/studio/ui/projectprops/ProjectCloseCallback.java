/*
 * Confirm-dialog callback that, when the dialog closes after a save, updates the project's
 * web-theme state where the platform version allows it and creates a theme extension for the
 * stored project name.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;

public class ProjectCloseCallback implements ConfirmListener {

    final String projectName;
    final ProjectNavigatorContent editor;

    public ProjectCloseCallback(ProjectNavigatorContent editor, String projectName) {
        this.editor = editor;
        this.projectName = projectName;
    }

    @Override
    public void onClose(boolean saved) {
        // Closing without saving does nothing.
        if (saved) {
            // Only base-project groups that platform_6_3_plus accepts switch the project to web
            // themes and post a change event.
            boolean reloadThemes = BaseProjectVersions.platform_6_3_plus(editor.project.getBaseProjectsGroup());
            if (reloadThemes) {
                // The event is created before setWebThemes(true) and posted afterwards through
                // postIfChanged on the editor's event engine.
                ProjectChangeEvent projectChangedEvent = new ProjectChangeEvent(editor.project, this);
                editor.project.setWebThemes(true);
                projectChangedEvent.postIfChanged(editor.eventEngine);
            }

            editor.createThemeExtension(projectName);
        }
    }
}
