/*
 * Declares the workflow project's gui module under the artifact name "workflow-gui".
 */
package com.telsaria.studio.common.model.base;

public class WorkflowGuiModule extends GuiModule {
    public WorkflowGuiModule(BaseProject baseProject) {
        super(baseProject, "workflow-gui");
    }
}
