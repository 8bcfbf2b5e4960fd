/*
 * Binds the remove-module action to the GUI module, filling the generic confirmation with the
 * module's own name.
 */
package com.telsaria.studio.intellij.action.module;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;

public class RemoveGuiModuleAction extends RemoveModuleAction {

    public RemoveGuiModuleAction() {
        super(CubaModule.GUI, PmResourceBundle.message("ProjectNavigatorContent.moduleConfirmation.remove",
                CubaModule.GUI.getModuleName()));
    }
}
