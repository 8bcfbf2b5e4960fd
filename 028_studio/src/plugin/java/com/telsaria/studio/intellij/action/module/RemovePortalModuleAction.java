/*
 * Binds the remove-module action to the portal module, filling the generic confirmation with a
 * fixed "portal client" label.
 */
package com.telsaria.studio.intellij.action.module;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;

public class RemovePortalModuleAction extends RemoveModuleAction {

    public RemovePortalModuleAction() {
        super(CubaModule.PORTAL, PmResourceBundle.message("ProjectNavigatorContent.moduleConfirmation.remove",
                "portal client"));
    }
}
