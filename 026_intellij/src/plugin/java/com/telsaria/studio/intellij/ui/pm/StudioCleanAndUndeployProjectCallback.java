/*
 * Receives the result of the clean-and-undeploy task and shows a success notification on the
 * owner's project; a failure produces nothing here.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.openapi.externalSystem.task.TaskCallback;

class StudioCleanAndUndeployProjectCallback implements TaskCallback {
    private final StudioCleanAndUndeployProject owner;

    StudioCleanAndUndeployProjectCallback(StudioCleanAndUndeployProject owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess() {
        CubaNotificationsManager.showSuccessfulOperationNotification(MainResourceBundle.message("SuccessfulMsg.undeployed"), owner.project);
    }

    @Override
    public void onFailure() {
    }
}
