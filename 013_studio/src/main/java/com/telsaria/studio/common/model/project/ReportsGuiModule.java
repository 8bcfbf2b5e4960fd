/*
 * GUI module with the fixed artifact name reports-gui.
 */
package com.telsaria.studio.common.model.project;

public class ReportsGuiModule extends GuiModule {
    public ReportsGuiModule(BaseProject baseProject) {
        super(baseProject, "reports-gui");
    }
}
