/*
 * Declares the workflow project's global module under the artifact name "workflow-global".
 */
package com.telsaria.studio.common.model.base;

public class WorkflowGlobalModule extends GlobalModule {
    public WorkflowGlobalModule(BaseProject baseProject) {
        super(baseProject, "workflow-global");
    }
}
