/*
 * Reacts to the options dialog shown when a project is removed from the selection screen's list.
 * It keeps the project and the screen because the follow-up needs both. A plain remove unregisters
 * the project and reselects the first row. The delete choice opens a second confirmation, and its
 * ProjectDeleteCloseListener reads both fields back through this object. Other action codes are
 * ignored.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.OptionsDialog;

public class ProjectRemoveConfirmListener implements OptionsDialog.Listener {
    final Project project;
    final ProjectSelectionScreen owner;

    public ProjectRemoveConfirmListener(ProjectSelectionScreen owner, Project project) {
        this.owner = owner;
        this.project = project;
    }

    @Override
    public void onClose(int action) {
        // 0: remove from the list only, 1: also delete the project files after confirmation
        if (action == 0) {
            owner.registeredProjects.removeProject(project);
            owner.focusAndSelectFirstRow();

        } else if (action == 1) {
            owner.app.showConfirmDialog(
                    owner.msg.format("ProjectSelectionWindow.removeConfirmDelete", project.getName()),
                    new ProjectDeleteCloseListener(this));
        }
    }

}
