/*
 * Module kind with no jar flags set, exposed to Gradle as webToolkitModule and matched to
 * Module.WebToolkit by isSameModule.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.Module;

import java.util.List;

public class WebToolkitModule extends BaseModule {
    public WebToolkitModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, false, false, false);

    }

    @Override
    public String getGradleBuildVariableName() {
        return "webToolkitModule";
    }

    @Override
    public List<String> getDependencies() {
        // Starts from BaseModule's freshly built list, so appending here changes no shared state;
        // the result is the compile line followed by runtime(servletApi).
        List<String> dependenciesList = super.getDependencies();
        dependenciesList.add("runtime(servletApi)");
        return dependenciesList;
    }

    @Override
    public boolean isSameModule(Module module) {
        return module instanceof Module.WebToolkit;
    }
}
