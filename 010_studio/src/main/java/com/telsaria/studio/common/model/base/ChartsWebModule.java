/*
 * Web module named "charts-web" that adds web content zip dependencies to the list from its
 * superclass, choosing the extra entry by project type.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.Project;

import java.util.List;

public class ChartsWebModule extends WebModule {
    public ChartsWebModule(BaseProject project) {
        super(project, "charts-web");
    }

    @Override
    public List<String> getDependencies(Project project) {
        // The list from the no-argument overload is appended to in place. "$cubaVersion" is passed
        // through literally inside the generated build line.
        List<String> dependencies = super.getDependencies();
        dependencies.add("webcontent(\"com.telsaria.charts:charts-web:$cubaVersion:web@zip\")");
        // The toolkit web content entry is added only when the project reports it is not a web
        // toolkit project.
        if (!project.isWebToolkit()) {
            dependencies.add("webcontent(\"com.telsaria.charts:charts-web-toolkit:$cubaVersion:web@zip\")");
        }
        return dependencies;
    }
}
