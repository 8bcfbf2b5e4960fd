/*
 * Declares the reports project's gui module under the artifact name "reports-gui".
 */
package com.telsaria.studio.common.model.base;

public class ReportsGuiModule extends GuiModule {
    public ReportsGuiModule(BaseProject baseProject) {
        super(baseProject, "reports-gui");
    }
}
