/*
 * Binds the REST config creation action to the queries handler and its localized menu text.
 */
package com.telsaria.studio.intellij.action.rest;

import com.telsaria.studio.backend.msg.CubaTreeBundle;

public class CreateRestQueriesConfAction extends CreateRestConfigAction {

    public CreateRestQueriesConfAction() {
        super(CubaTreeBundle.message("Actions.rest.createQueriesConf.text"), RestConfigActionHandler.restQueriesHandler());
    }
}
