/*
 * Binds the REST config creation action to the services handler and its localized menu text.
 */
package com.telsaria.studio.intellij.action.rest;

import com.telsaria.studio.backend.msg.CubaTreeBundle;

public class CreateRestServicesConfAction extends CreateRestConfigAction {

    public CreateRestServicesConfAction() {
        super(CubaTreeBundle.message("Actions.rest.createServicesConf.text"), RestConfigActionHandler.restServicesHandler());
    }
}
