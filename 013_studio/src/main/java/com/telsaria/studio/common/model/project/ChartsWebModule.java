/*
 * Web module "charts-web" whose per-project dependencies extend the list from getDependencies()
 * with chart web content zips.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.common.model.Project;

import java.util.List;

public class ChartsWebModule extends WebModule {

    public ChartsWebModule(BaseProject baseProject) {
        super(baseProject, "charts-web");
    }

    @Override
    public List<String> getDependenciesFor(Project project) {
        List<String> dependencies = super.getDependencies();
        dependencies.add("webcontent(\"com.telsaria.charts:charts-web:$cubaVersion:web@zip\")");

        // Projects that are themselves web toolkits do not get the charts-web-toolkit zip.
        if (!project.isWebToolkit()) {
            dependencies.add("webcontent(\"com.telsaria.charts:charts-web-toolkit:$cubaVersion:web@zip\")");
        }

        return dependencies;
    }
}
