/*
 * WebToolkit base module whose dependencies are the parent's list followed by the custom entries
 * given at construction. Its GAV joins the group, the artifact name and the literal text
 * $baseProjectVersion, for example org.example:my-toolkit:$baseProjectVersion.
 */
package com.telsaria.studio.backend.plugin.dynamic.basemodules;

import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;

import java.util.List;

public class DynamicBaseModuleWebToolkit extends BaseModule.WebToolkit {

    private List<String> customDependencies;

    public DynamicBaseModuleWebToolkit(BaseProject baseProject, String artifactName, List<String> customDependencies) {
        super(baseProject, artifactName);
        this.customDependencies = customDependencies;
    }

    @Override
    public List<String> getDependencies() {
        // Appends to the list the parent returns, so custom entries follow its own.
        List<String> dependencies = super.getDependencies();
        dependencies.addAll(customDependencies);
        return dependencies;
    }

    @Override
    public String getGAV() {
        return baseProject.getArtifactGroup() + ':' + artifactName + ":$baseProjectVersion";
    }
}
