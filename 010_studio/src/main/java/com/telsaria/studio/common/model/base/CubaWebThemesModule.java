/*
 * Declares the platform's web themes module under the artifact name "cuba-web-themes".
 */
package com.telsaria.studio.common.model.base;

public class CubaWebThemesModule extends WebThemesModule {

    public CubaWebThemesModule(BaseProject baseProject) {
        super(baseProject, "cuba-web-themes");
    }
}
