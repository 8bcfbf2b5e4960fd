/*
 * A web toolkit artifact module. It reports "webToolkitModule" as its Gradle build variable name,
 * has all four superclass flags false, and matches Module.WebToolkit application modules.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.Module;

import java.util.List;

public class WebToolkitModule extends BaseModule {

    @Override
    public String getGradleBuildVariableName() {
        return "webToolkitModule";
    }

    public WebToolkitModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, false, false, false);
    }

    @Override
    public List<String> getDependencies() {
        List<String> deps = super.getDependencies();

        // Appended after the inherited entries. servletApi is written without quotes, unlike the
        // quoted coordinates in the other dependency strings, so it enters the build script as a
        // bare name.
        deps.add("runtime(servletApi)");

        return deps;
    }

    @Override
    public boolean isSameModule(Module appModule) {
        return appModule instanceof com.telsaria.studio.common.model.Module.WebToolkit;
    }
}
