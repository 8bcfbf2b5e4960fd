/*
 * Adds a missing module after the user confirms. It is offered only while the module has no root,
 * and the operation asks the project module manager to add it, showing a success notification
 * through the completion callback.
 */
package com.telsaria.studio.intellij.action.module;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectModuleManager;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

public class CreateModuleAction extends ModuleMaintenanceAction {

    /**
     * The menu text is built from the module name; dialogMessage is shown unchanged in the
     * confirmation dialog.
     */
    public CreateModuleAction(CubaModule cubaModule, String dialogMessage) {
        super(cubaModule, PmResourceBundle.message("ProjectNavigatorContent.createNewModule",
                cubaModule.getModuleName()), dialogMessage);
    }

    @Override
    protected boolean moduleInExpectedState(Project project) {
        // A module with no root counts as absent; while this returns false the base class hides
        // the action, so Create appears only for missing modules.
        return CubaModuleManager.getInstance(project).getModuleRoot(cubaModule) == null;
    }

    @Override
    protected void moduleOperation(Project project) {
        // The notification is passed as a callback and so appears only when addModule invokes it,
        // with the module name capitalized, for example "web" read as "Web".
        ProjectModuleManager.getInstance(project).addModule(cubaModule,
                () -> CubaNotificationsManager.showSuccessfulOperationNotification(
                        MainResourceBundle.message("SuccessfulMsg.moduleCreated",
                                StringUtil.capitalize(cubaModule.getModuleName())), project));
    }
}
