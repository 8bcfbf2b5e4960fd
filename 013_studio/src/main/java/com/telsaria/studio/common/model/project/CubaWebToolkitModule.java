/*
 * Web toolkit module registered under the suffix "cuba-web-toolkit".
 */
package com.telsaria.studio.common.model.project;

public class CubaWebToolkitModule extends WebToolkitModule {

    public CubaWebToolkitModule(BaseProject baseProject) {
        super(baseProject, "cuba-web-toolkit");
    }
}
