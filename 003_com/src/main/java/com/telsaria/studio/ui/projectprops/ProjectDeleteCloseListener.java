/*
 * Handles the answer to the second confirmation raised by ProjectRemoveConfirmListener. On confirm
 * it deletes the project's directory tree, then unregisters the project and reselects the first
 * row. A cancelled dialog does nothing.
 */
package com.telsaria.studio.ui.projectprops;

import java.io.IOException;
import java.nio.file.Paths;

import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.ui.common.ConfirmListener;

class ProjectDeleteCloseListener implements ConfirmListener {
    final ProjectRemoveConfirmListener parent;

    ProjectDeleteCloseListener(ProjectRemoveConfirmListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClose(boolean successful) {
        if (successful) {
            try {
                // Deletion runs first, so if it throws, the project stays registered and the error
                // is shown and logged instead.
                StudioFiles.deleteRecursively(Paths.get(parent.project.getPath()));
                parent.owner.registeredProjects.removeProject(parent.project);
                parent.owner.focusAndSelectFirstRow();

            } catch (IOException e) {
                parent.owner.app.showConfirmDialog("<b>Unable to delete project.</b></br>" + e, (ConfirmListener) null);
                parent.owner.log.error("Unable to delete project", e);
            }
        }
    }
}
