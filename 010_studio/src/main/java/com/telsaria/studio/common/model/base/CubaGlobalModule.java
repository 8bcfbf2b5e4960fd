/*
 * Declares the platform's global module under the artifact name "cuba-global".
 */
package com.telsaria.studio.common.model.base;

public class CubaGlobalModule extends GlobalModule {
    public CubaGlobalModule(BaseProject baseProject) {
        super(baseProject, "cuba-global");
    }
}
