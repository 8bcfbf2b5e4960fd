/*
 * Removes an existing module after the user confirms. It is offered only while the module has a
 * root, and the removal is handed to the project module manager without a completion notification.
 */
package com.telsaria.studio.intellij.action.module;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ProjectModuleManager;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.project.Project;

public class RemoveModuleAction extends ModuleMaintenanceAction {

    public RemoveModuleAction(CubaModule cubaModule, String dialogMessage) {
        super(cubaModule, PmResourceBundle.message("ProjectNavigatorContent.removeModule", cubaModule.getModuleName()),
                dialogMessage);
    }

    @Override
    protected boolean moduleInExpectedState(Project project) {
        // A module with a root counts as present; otherwise the base class hides Remove.
        return CubaModuleManager.getInstance(project).getModuleRoot(cubaModule) != null;
    }

    @Override
    protected void moduleOperation(Project project) {
        // Unlike creation, no callback or success notification follows.
        ProjectModuleManager.getInstance(project).removeModule(cubaModule);
    }
}
