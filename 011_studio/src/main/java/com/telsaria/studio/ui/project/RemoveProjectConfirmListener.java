package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.OptionsDialog;

class RemoveProjectConfirmListener implements OptionsDialog.Listener {


    final Project project;
    final ProjectSelectionScreen projectSelectionScreen;


    RemoveProjectConfirmListener(ProjectSelectionScreen projectSelectionScreen, Project project) {
        this.projectSelectionScreen = projectSelectionScreen;
        this.project = project;
    }

    /**
     * The indexes follow the option order in removeProject. 0 removes the project and
     * selects the first remaining row, 1 asks for a further delete confirmation, and any other
     * value, including cancel, does nothing.
     */
    @Override
    public void onClose(int option) {
        if (option == 0) {
            projectSelectionScreen.registeredProjects.removeProject(project);
            projectSelectionScreen.focusAndSelectFirstRow();
        } else if (option == 1) {
            projectSelectionScreen.app.showConfirmDialog(
                    projectSelectionScreen.msg.format("ProjectSelectionWindow.removeConfirmDelete", project.getName()),
                    new DeleteProjectConfirm(this));

        }
    }
}
