/*
 * A web module that adds its configured extra dependencies to the inherited list. For projects
 * that are not web-toolkit projects it also adds a webcontent entry for the stored path, and its
 * coordinate uses the base project's artifact group.
 */
package com.telsaria.studio.backend.plugin.basegroup;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.module.WebModule;

import java.util.List;

public class ProjectArtifact extends WebModule {

    private List<String> extraDependencies;

    private String webContentPath;

    public ProjectArtifact(BaseProject project, String artifactName, List<String> extraDependencies, String webContentPath) {
        super(project, artifactName);
        this.extraDependencies = extraDependencies;
        this.webContentPath = webContentPath;
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();
        // Appends to whatever list the superclass returned, and the overload below appends one
        // more entry to this same result.
        dependencies.addAll(extraDependencies);
        return dependencies;
    }

    @Override
    public List<String> getDependencies(com.telsaria.studio.common.model.Project project) {
        List<String> dependencies = getDependencies();
        // Example: webContentPath "web" adds the entry webcontent("web") only when the project is
        // not a web-toolkit project.
        if (!project.isWebToolkit())
            dependencies.add("webcontent(\"" + webContentPath + "\")");
        return dependencies;
    }

    @Override
    public String getGAV() {
        // The version part is the literal text $baseProjectVersion, not a resolved version. For
        // example, group g and name app give g:app:$baseProjectVersion.
        return baseProject.getArtifactGroup() + ":" + artifactName + ":$baseProjectVersion";
    }
}
