/*
 * A GuiModule fixed to the "workflow-gui" artifact, adding nothing else.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;

public class WorkflowGuiModule extends GuiModule {
    public WorkflowGuiModule(BaseProject baseProject) {
        super(baseProject, "workflow-gui");
    }
}
