/*
 * A GlobalModule2 fixed to the "workflow-global" artifact, adding nothing else.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;

public class WorkflowGlobalModule extends GlobalModule2 {
    public WorkflowGlobalModule(BaseProject baseProject) {
        super(baseProject, "workflow-global");
    }
}
