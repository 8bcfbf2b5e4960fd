/*
 * Declares the "workflow-web" module and adds its web content zip to the inherited dependency
 * lines.
 */
package com.telsaria.studio.common.model.base;

import java.util.List;

public class WorkflowWebModule extends WebModule {
    public WorkflowWebModule(BaseProject baseProject) {
        super(baseProject, "workflow-web");
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();

        // If getGAV returns "g:workflow-web:1", this adds webcontent("g:workflow-web:1:web@zip").
        dependencies.add("webcontent(\"" + getGAV() + ":web@zip\")");
        return dependencies;
    }
}
