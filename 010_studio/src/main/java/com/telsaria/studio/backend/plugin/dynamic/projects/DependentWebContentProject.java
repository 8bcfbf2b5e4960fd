/*
 * Web module of a base project that adds extra dependency strings to those of WebModule. For
 * projects that are not web-toolkit ones, it also adds one entry naming a web content package.
 */
package com.telsaria.studio.backend.plugin.dynamic.projects;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.WebModule;

import java.util.List;

public class DependentWebContentProject extends WebModule {

    private List<String> extraDependencies;
    private String webContentName;

    public DependentWebContentProject(BaseProject baseProject, String artifactName, List<String> extraDependencies,
                                      String webContentName) {
        super(baseProject, artifactName);
        this.extraDependencies = extraDependencies;
        this.webContentName = webContentName;
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();
        dependencies.addAll(extraDependencies);

        return dependencies;
    }

    @Override
    public List<String> getDependencies(Project project) {
        // This builds on the no-argument overload, so WebModule's entries and the extras come
        // first. For a non-toolkit project with webContentName foo, it then appends
        // webcontent("foo").
        List<String> dependencies = getDependencies();
        if (!project.isWebToolkit()) {
            dependencies.add("webcontent(\"" + webContentName + "\")");
        }
        return dependencies;
    }

    @Override
    public String getGAV() {
        // The version part stays the literal text $baseProjectVersion.
        return baseProject.getArtifactGroup() + ":" + artifactName + ":$baseProjectVersion";
    }
}
