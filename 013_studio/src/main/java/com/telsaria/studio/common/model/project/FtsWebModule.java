/*
 * Web module with the fixed artifact name fts-web; its per-project dependency list is one compile
 * line built from getGavFor(project).
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.List;

public class FtsWebModule extends WebModule {
    public FtsWebModule(BaseProject baseProject) {
        super(baseProject, "fts-web");
    }

    /**
     * A single compile entry from the per-project coordinate rather than from getDependencies.
     */
    @Override
    public List<String> getDependenciesFor(Project project) {
        List<String> classpath = new ArrayList<>();
        String gav = getGavFor(project);
        classpath.add("compile(\"" + gav + "\")");
        return classpath;
    }
}
