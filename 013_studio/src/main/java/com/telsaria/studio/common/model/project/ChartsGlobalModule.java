/*
 * Global module registered under the fixed suffix "charts-global".
 */
package com.telsaria.studio.common.model.project;

public class ChartsGlobalModule extends GlobalModule {

    public ChartsGlobalModule(BaseProject baseProject) {
        super(baseProject, "charts-global");
    }
}
