/*
 * Web module named workflow-web; its dependencies always add a web content zip line after the
 * compile line.
 */
package com.telsaria.studio.common.model.project;

import java.util.List;

public class WorkflowWebModule extends WebModule {
    public WorkflowWebModule(BaseProject baseProject) {
        super(baseProject, "workflow-web");
    }

    @Override
    public List<String> getDependencies() {
        List<String> classpath = super.getDependencies();
        classpath.add("webcontent(\"" + getGAV() + ":web@zip\")");
        return classpath;
    }
}
