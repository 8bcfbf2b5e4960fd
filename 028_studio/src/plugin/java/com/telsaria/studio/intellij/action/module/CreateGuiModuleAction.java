/*
 * Binds the create-module action to the GUI module, filling the generic confirmation message with
 * the module's own name.
 */
package com.telsaria.studio.intellij.action.module;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;

public class CreateGuiModuleAction extends CreateModuleAction {

    public CreateGuiModuleAction() {
        super(CubaModule.GUI, PmResourceBundle.message("ProjectNavigatorContent.moduleConfirmation.create",
                CubaModule.GUI.getModuleName()));
    }
}
