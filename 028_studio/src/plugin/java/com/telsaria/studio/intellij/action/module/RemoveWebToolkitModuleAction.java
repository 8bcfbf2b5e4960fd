/*
 * Binds the remove-module action to the web toolkit module, filling the generic confirmation with
 * a fixed "web toolkit" label.
 */
package com.telsaria.studio.intellij.action.module;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;

public class RemoveWebToolkitModuleAction extends RemoveModuleAction {

    public RemoveWebToolkitModuleAction() {
        super(CubaModule.WEB_TOOLKIT, PmResourceBundle.message("ProjectNavigatorContent.moduleConfirmation.remove",
                "web toolkit"));
    }
}
