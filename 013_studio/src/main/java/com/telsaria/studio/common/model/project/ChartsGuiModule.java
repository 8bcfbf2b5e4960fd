/*
 * Gui module registered under the fixed suffix "charts-gui".
 */
package com.telsaria.studio.common.model.project;

public class ChartsGuiModule extends GuiModule {
    public ChartsGuiModule(BaseProject baseProject) {
        super(baseProject, "charts-gui");
    }
}
