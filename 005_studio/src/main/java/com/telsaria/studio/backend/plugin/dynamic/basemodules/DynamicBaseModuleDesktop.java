/*
 * Desktop base module whose dependencies are the parent's list followed by the custom entries
 * given at construction. Its GAV joins the project artifact group, the artifact name and the
 * unresolved text $baseProjectVersion with colons.
 */
package com.telsaria.studio.backend.plugin.dynamic.basemodules;

import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;

import java.util.List;

public class DynamicBaseModuleDesktop extends BaseModule.Desktop {

    private List<String> customDependencies;

    public DynamicBaseModuleDesktop(BaseProject baseProject, String artifactName, List<String> customDependencies) {
        super(baseProject, artifactName);
        this.customDependencies = customDependencies;
    }

    @Override
    public List<String> getDependencies() {
        // Extends whatever list the parent returns, so custom entries come last.
        List<String> dependencies = super.getDependencies();
        dependencies.addAll(customDependencies);
        return dependencies;
    }

    @Override
    public String getGAV() {
        return baseProject.getArtifactGroup() + ':' + artifactName + ":$baseProjectVersion";
    }
}
