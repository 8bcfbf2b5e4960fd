/*
 * Portal base module that appends the custom dependency entries from its constructor to the
 * parent's list. Its GAV is group:artifact:$baseProjectVersion, with the version left as that
 * literal text, for example org.example:my-portal:$baseProjectVersion.
 */
package com.telsaria.studio.backend.plugin.dynamic.basemodules;

import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;

import java.util.List;

public class DynamicBaseModulePortal extends BaseModule.Portal {

    private List<String> customDependencies;

    public DynamicBaseModulePortal(BaseProject baseProject, String artifactName, List<String> customDependencies) {
        super(baseProject, artifactName);
        this.customDependencies = customDependencies;
    }

    @Override
    public List<String> getDependencies() {
        // Custom entries come after the parent's, and duplicates are kept.
        List<String> dependencies = super.getDependencies();
        dependencies.addAll(customDependencies);
        return dependencies;
    }

    @Override
    public String getGAV() {
        return baseProject.getArtifactGroup() + ':' + artifactName + ":$baseProjectVersion";
    }
}
