/*
 * Declares the platform's web toolkit module under the artifact name "cuba-web-toolkit".
 */
package com.telsaria.studio.common.model.base;

public class CubaWebToolkitModule extends WebToolkitModule {

    public CubaWebToolkitModule(BaseProject baseProject) {
        super(baseProject, "cuba-web-toolkit");
    }
}
