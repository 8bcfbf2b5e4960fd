/*
 * Binds the create-module action to the web toolkit module, filling the generic confirmation with
 * a fixed "web toolkit" label.
 */
package com.telsaria.studio.intellij.action.module;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;

public class CreateWebToolkitModuleAction extends CreateModuleAction {

    public CreateWebToolkitModuleAction() {
        super(CubaModule.WEB_TOOLKIT, PmResourceBundle.message("ProjectNavigatorContent.moduleConfirmation.create",
                "web toolkit"));
    }
}
