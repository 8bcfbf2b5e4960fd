/*
 * GUI module named "charts-gui", bound to the project passed in.
 */
package com.telsaria.studio.common.model.base;

public class ChartsGuiModule extends GuiModule {
    public ChartsGuiModule(BaseProject project) {
        super(project, "charts-gui");
    }
}
