/*
 * Web module named charts-web that adds the charts web-content zip to the inherited dependency
 * list, plus the charts toolkit zip when the given project has no web toolkit.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import java.util.List;

public class ChartsWebModule extends WebModule {

    public ChartsWebModule(BaseProject baseProject) {
        super(baseProject, "charts-web");
    }

    @Override
    public List<String> getDependencies(com.telsaria.studio.common.model.Project langProject) {
        List<String> dependencies = super.getDependencies();
        dependencies.add("webcontent(\"com.telsaria.charts:charts-web:$cubaVersion:web@zip\")");
        // The toolkit zip is added only when isWebToolkit is false for the given project.
        if (!langProject.isWebToolkit()) {
            dependencies.add("webcontent(\"com.telsaria.charts:charts-web-toolkit:$cubaVersion:web@zip\")");
        }
        return dependencies;
    }
}
