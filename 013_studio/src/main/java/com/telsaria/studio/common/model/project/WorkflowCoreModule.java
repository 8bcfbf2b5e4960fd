/*
 * Core module named workflow-core; its dependencies add a database scripts zip, with the db
 * classifier, after the base compile line.
 */
package com.telsaria.studio.common.model.project;

import java.util.List;

public class WorkflowCoreModule extends CoreModule {
    public WorkflowCoreModule(BaseProject baseProject) {
        super(baseProject, "workflow-core");
    }

    @Override
    public List<String> getDependencies() {
        List<String> classpath = super.getDependencies();
        classpath.add("dbscripts(\"" + getGAV() + ":db@zip\")");
        return classpath;
    }
}
