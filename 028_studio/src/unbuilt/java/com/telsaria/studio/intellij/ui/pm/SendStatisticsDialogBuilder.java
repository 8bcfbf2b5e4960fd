/*
 * Builder for the statistics choice dialog that keeps the action which opened it and overrides
 * preBuildOperations with an empty body.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.openapi.project.Project;

class SendStatisticsDialogBuilder extends StudioDialogManager.MultipleActionsDialogBuilder {

    final SendStatisticsNotificationAction action;

    public SendStatisticsDialogBuilder(SendStatisticsNotificationAction action, Project project) {
        super(project);

        this.action = action;
    }

    @Override
    protected void preBuildOperations() {
        // do nothing
    }
}
