/*
 * Global module with the fixed artifact name workflow-global.
 */
package com.telsaria.studio.common.model.project;

public class WorkflowGlobalModule extends GlobalModule {
    public WorkflowGlobalModule(BaseProject baseProject) {
        super(baseProject, "workflow-global");
    }
}
