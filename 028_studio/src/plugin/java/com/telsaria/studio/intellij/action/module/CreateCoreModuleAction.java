/*
 * Binds the create-module action to the core module, with the core-specific confirmation text.
 */
package com.telsaria.studio.intellij.action.module;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;

public class CreateCoreModuleAction extends CreateModuleAction {

    public CreateCoreModuleAction() {
        super(CubaModule.CORE, PmResourceBundle.message("ProjectNavigatorContent.coreModuleConfirmation.create"));
    }
}
