package com.telsaria.studio.common.model.module;

/**
 * Global module, flagged as a core, web and portal jar.
 */
public class WorkflowGlobalModule extends GlobalModule2 {
    public WorkflowGlobalModule(Project baseProject) {
        super(baseProject, "workflow-global");
    }
}
