/*
 * Portal module of a base project that adds a caller-given list of extra dependency strings to
 * those of PortalModule and reports a group:artifact:version coordinate.
 */
package com.telsaria.studio.backend.plugin.dynamic.projects;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.PortalModule;

import java.util.List;

public class DependentGroupProject extends PortalModule {

    private List<String> extraDependencies;

    public DependentGroupProject(BaseProject baseProject, String artifactName, List<String> extraDependencies) {
        super(baseProject, artifactName);
        this.extraDependencies = extraDependencies;
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();
        dependencies.addAll(extraDependencies);

        return dependencies;
    }

    @Override
    public String getGAV() {
        // The version part is the literal text $baseProjectVersion, so group com.example and
        // artifact foo give com.example:foo:$baseProjectVersion.
        return baseProject.getArtifactGroup() + ":" + artifactName + ":$baseProjectVersion";
    }
}
