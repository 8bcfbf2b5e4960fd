/*
 * Module kind whose jar goes only to the web tier, with the Gradle variable webModule; getGavFor
 * gives subclasses a per-project coordinate.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.List;

public class WebModule extends BaseModule {
    public WebModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, true, false, false);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "webModule";
    }

    /**
     * Returns a new mutable list, which subclasses extend after calling super.
     */
    @Override
    public List<String> getDependencies() {
        List<String> classpath = new ArrayList<>();
        String gav = getGAV();
        classpath.add("compile(\"" + gav + "\")");
        return classpath;
    }

    @Override
    public List<String> getDependenciesFor(Project project) {
        return getDependencies();
    }

    /**
     * Ignores the project and returns getGAV.
     */
    protected String getGavFor(Project project) {
        return getGAV();
    }
}
