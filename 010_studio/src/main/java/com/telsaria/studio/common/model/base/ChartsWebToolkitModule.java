/*
 * Web toolkit module named "charts-web-toolkit", bound to the project passed in.
 */
package com.telsaria.studio.common.model.base;

public class ChartsWebToolkitModule extends WebToolkitModule {
    public ChartsWebToolkitModule(BaseProject project) {
        super(project, "charts-web-toolkit");
    }
}
