/*
 * Binds the remove-module action to the front module, with its own confirmation text.
 */
package com.telsaria.studio.intellij.action.module;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;

public class RemoveFrontModuleAction extends RemoveModuleAction {

    public RemoveFrontModuleAction() {
        super(CubaModule.FRONT, PmResourceBundle.message("ProjectNavigatorContent.polymerModuleConfirmation.remove"));
    }
}
