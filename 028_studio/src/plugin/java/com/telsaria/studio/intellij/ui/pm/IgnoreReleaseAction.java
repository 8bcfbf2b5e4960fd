/*
 * Asks the user to confirm ignoring one offered release and, if they accept, records the ignore
 * and then runs a follow-up callback. The confirmation text depends on the release type. The
 * dialog is shown for the notifications' project. Only an accepted dialog reaches
 * notifications.ignoreRelease and the callback.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.BaseProjectsUpdates;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

class IgnoreReleaseAction extends AnAction {

    private String releaseNumber;
    private BaseProjectsUpdates.ReleaseType releaseType;
    private Runnable callback;

    final BaseProjectsUpdatesNotifications notifications;

    public IgnoreReleaseAction(BaseProjectsUpdatesNotifications notifications,String releaseNumber, BaseProjectsUpdates.ReleaseType releaseType) {
        super();
        this.notifications = notifications;
        this.releaseNumber = releaseNumber;
        this.releaseType = releaseType;
    }

    /**
     * The callback must be set before the action runs, because an accepted confirmation always
     * calls callback.run().
     */
    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {

        String message = "";
        // Each release type has its own confirmation key, formatted with the release number. Any
        // other value leaves the message empty.
        switch (releaseType) {
            case BUGFIX:
                message = PmResourceBundle.message("ProjectNavigatorContent.confirmIgnoreBugfixRelease", releaseNumber);
                break;
            case MINOR:
                message = PmResourceBundle.message("ProjectNavigatorContent.confirmIgnoreMinorRelease", releaseNumber);
                break;
            case MAJOR:
                message = PmResourceBundle.message("ProjectNavigatorContent.confirmIgnoreMajorRelease", releaseNumber);
                break;
        }

        // showAndGet waits until the dialog closes and returns true only on confirmation.
        // Cancelling skips both the ignore and the callback.
        if (StudioDialogManager.createConfirmDialog(notifications.project, message).showAndGet()) {

            // The ignore is recorded before the callback, so the owner's follow-up, such as
            // NewReleaseDialog removing the entry, runs after the release is already ignored.
            notifications.ignoreRelease(releaseNumber, releaseType);
            callback.run();
        }
    }
}
