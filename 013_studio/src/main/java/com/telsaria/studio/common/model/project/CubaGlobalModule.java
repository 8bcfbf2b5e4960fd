/*
 * Global module registered under the suffix "cuba-global".
 */
package com.telsaria.studio.common.model.project;

public class CubaGlobalModule extends GlobalModule {

    public CubaGlobalModule(BaseProject baseProject) {
        super(baseProject, "cuba-global");
    }

}
