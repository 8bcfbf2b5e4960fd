/*
 * Global module named "charts-global", bound to the project passed in.
 */
package com.telsaria.studio.common.model.base;

public class ChartsGlobalModule extends GlobalModule {
    public ChartsGlobalModule(BaseProject project) {
        super(project, "charts-global");
    }
}
