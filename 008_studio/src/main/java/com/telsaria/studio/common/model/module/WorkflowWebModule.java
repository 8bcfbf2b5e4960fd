/*
 * A web module for the "workflow-web" artifact. Its dependency list is WebModule's single compile
 * entry followed by a webcontent entry for the same coordinates.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import java.util.List;

public class WorkflowWebModule extends WebModule {
    public WorkflowWebModule(BaseProject baseProject) {
        super(baseProject, "workflow-web");
    }

    @Override
    public List<String> getDependencies() {
        List<String> deps = super.getDependencies();

        // Example: "webcontent(\"com.telsaria.workflow:workflow-web:$cubaVersion:web@zip\")",
        // added after the compile entry.
        String dependency = "webcontent(\"" + getGAV() + ":web@zip\")";
        deps.add(dependency);

        return deps;
    }
}
