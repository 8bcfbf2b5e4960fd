/*
 * GUI module with the fixed artifact name workflow-gui.
 */
package com.telsaria.studio.common.model.project;

public class WorkflowGuiModule extends GuiModule {
    public WorkflowGuiModule(BaseProject baseProject) {
        super(baseProject, "workflow-gui");
    }
}
