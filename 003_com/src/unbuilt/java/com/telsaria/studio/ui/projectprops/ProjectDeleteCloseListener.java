package com.telsaria.studio.ui.projectprops;

import java.io.IOException;
import java.nio.file.Paths;

import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.ui.common.ConfirmationCallback;

/**
 * Runs after the delete confirmation; a declined confirmation does nothing.
 */
class ProjectDeleteCloseListener implements ConfirmationCallback {
    final ProjectRemoveConfirmListener parent;

    ProjectDeleteCloseListener(ProjectRemoveConfirmListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClose(boolean successful) {
        if (successful) {
            try {
                // The project leaves the list only after its directory is deleted; on IOException
                // it stays listed and the error is shown and logged.
                StudioFiles.deleteDirectory(Paths.get(parent.project.getPath()));
                parent.owner.projectsRepository.remove(parent.project);
                parent.owner.focusFirstProject();

            } catch (IOException e) {
                parent.owner.app.showDialog("<b>Unable to delete project.</b></br>" + e, (ConfirmationCallback) null);
                parent.owner.log.error("Unable to delete project", e);
            }
        }
    }
}
