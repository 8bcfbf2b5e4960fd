/*
 * Web toolkit module registered under the suffix "charts-web-toolkit".
 */
package com.telsaria.studio.common.model.project;

public class ChartsWebToolkitModule extends WebToolkitModule {

    public ChartsWebToolkitModule(BaseProject baseProject) {
        super(baseProject, "charts-web-toolkit");
    }
}
