/*
 * Carries out project removal after the user confirms: deletes the project's directory tree, drops
 * it from the registered projects and moves focus to the first table row.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.ui.common.ConfirmListener;

import java.io.IOException;
import java.nio.file.Paths;

class DeleteProjectConfirm implements ConfirmListener {
    final RemoveProjectConfirmListener context;

    DeleteProjectConfirm(RemoveProjectConfirmListener context) {
        this.context = context;
    }

    @Override
    public void onClose(boolean value) {
        if(value){
            try {
                // Deletion comes first, so if it throws, the project stays registered and the only
                // results are an error dialog and a log entry.
                StudioFiles.deleteRecursively(Paths.get(context.project.getPath()));
                context.projectSelectionScreen.registeredProjects.removeProject(context.project);
                context.projectSelectionScreen.focusAndSelectFirstRow();
            } catch (IOException e) {
                context.projectSelectionScreen.app.showConfirmDialog("<b>Unable to delete project.</b></br>" + e, null);
                context.projectSelectionScreen.log.error("Unable to delete project", e);
            }
        }
    }
}
