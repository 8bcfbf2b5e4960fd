/*
 * Binds the create-module action to the web module, with the web-specific confirmation text.
 */
package com.telsaria.studio.intellij.action.module;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;

public class CreateWebModuleAction extends CreateModuleAction {

    public CreateWebModuleAction() {
        super(CubaModule.WEB, PmResourceBundle.message("ProjectNavigatorContent.webModuleConfirmation.create"));
    }
}
