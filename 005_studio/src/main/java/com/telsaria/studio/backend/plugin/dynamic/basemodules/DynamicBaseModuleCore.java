/*
 * Core base module that appends a fixed list of extra dependency entries, given at construction,
 * to the parent's list. Its GAV ends with the literal text $baseProjectVersion, for example
 * org.example:my-core:$baseProjectVersion.
 */
package com.telsaria.studio.backend.plugin.dynamic.basemodules;

import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;

import java.util.List;

public class DynamicBaseModuleCore extends BaseModule.Core {

    private List<String> customDependencies;

    public DynamicBaseModuleCore(BaseProject baseProject, String artifactName, List<String> customDependencies) {
        super(baseProject, artifactName);
        this.customDependencies = customDependencies;
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();
        // Appends to the list returned by the parent, after its entries; duplicates are kept.
        dependencies.addAll(customDependencies);
        return dependencies;
    }

    @Override
    public String getGAV() {
        return baseProject.getArtifactGroup() + ':' + artifactName + ":$baseProjectVersion";
    }
}
