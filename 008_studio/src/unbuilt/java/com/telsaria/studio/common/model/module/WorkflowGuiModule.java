package com.telsaria.studio.common.model.module;

/**
 * GUI module that is flagged only as a web jar.
 */
public class WorkflowGuiModule extends GuiModule {
    public WorkflowGuiModule(Project baseProject) {
        super(baseProject, "workflow-gui");
    }
}
