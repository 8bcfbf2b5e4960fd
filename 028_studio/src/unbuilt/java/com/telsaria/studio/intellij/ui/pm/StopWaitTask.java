/*
 * Waits under a progress indicator for the dialog's project to stop, polling isRunning every half
 * second. It returns true once the project is no longer running, or false as soon as the user
 * cancels.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

class StopWaitTask extends Task.WithResult<Boolean, RuntimeException> {
    final MainDataStorePropertiesDialog dialog;

    StopWaitTask(MainDataStorePropertiesDialog dialog, Project project, String title, boolean canBeCancelled) {
        super(project, title, canBeCancelled);
        this.dialog = dialog;
    }

    @Override
    protected Boolean compute(@NotNull ProgressIndicator indicator) {
        while (dialog.isRunning(dialog.project)) {
            if (indicator.isCanceled()) {
                return false;
            } else {
                try {
                    // An interrupted sleep is swallowed, so the loop ends only when the project
                    // stops or the wait is cancelled.
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
            }
        }
        return true;
    }
}
