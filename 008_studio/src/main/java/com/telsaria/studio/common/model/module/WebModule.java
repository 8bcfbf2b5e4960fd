/*
 * A web-tier artifact module that reports "webModule" as its Gradle build variable name and
 * matches Module.Web application modules. Its dependency list is one compile entry for the
 * module's coordinates. The project-aware overload and getModelGAV ignore their project argument
 * and fall back to getDependencies and getGAV.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.Module;

import java.util.ArrayList;
import java.util.List;

public class WebModule extends BaseModule {

    @Override
    public String getGradleBuildVariableName() {
        return "webModule";
    }

    public WebModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, true, false, false);
    }

    @Override
    public List<String> getDependencies() {
        // A new list on each call lets subclasses such as WorkflowWebModule append to it without
        // touching other callers' results.
        List<String> deps = new ArrayList<>();
        deps.add("compile(\"" + getGAV() + "\")");
        return deps;
    }

    @Override
    public List<String> getDependencies(com.telsaria.studio.common.model.Project modelProject) {
        return getDependencies();
    }

    protected String getModelGAV(com.telsaria.studio.common.model.Project modelProject) {
        return getGAV();
    }

    @Override
    public boolean isSameModule(Module appModule) {
        return appModule instanceof com.telsaria.studio.common.model.Module.Web;
    }
}
