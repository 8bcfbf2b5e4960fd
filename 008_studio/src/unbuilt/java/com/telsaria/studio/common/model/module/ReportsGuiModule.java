package com.telsaria.studio.common.model.module;

/**
 * GUI module that is flagged only as a web jar.
 */
public class ReportsGuiModule extends GuiModule {
    public ReportsGuiModule(Project baseProject) {
        super(baseProject, "reports-gui");
    }
}
