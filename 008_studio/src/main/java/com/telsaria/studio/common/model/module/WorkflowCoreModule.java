/*
 * The workflow core module: the superclass dependency list plus a dbscripts entry for the module's
 * own coordinates.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import java.util.List;

public class WorkflowCoreModule extends CoreModule {
    public WorkflowCoreModule(BaseProject baseProject) {
        super(baseProject, "workflow-core");
    }

    @Override
    public List<String> getDependencies() {
        // Added to in place, so the list from the superclass must accept add.
        List<String> deps = super.getDependencies();

        // Example: "dbscripts(\"com.telsaria.workflow:workflow-core:$cubaVersion:db@zip\")", which
        // selects the db zip.
        String dependency = "dbscripts(\"" + getGAV() + ":db@zip\")";
        deps.add(dependency);

        return deps;
    }
}
