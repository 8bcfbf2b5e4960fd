/*
 * Gui base module whose dependency list is the parent's entries followed by the custom ones passed
 * in. Its GAV keeps the version as the literal text $baseProjectVersion after the group and
 * artifact name.
 */
package com.telsaria.studio.backend.plugin.dynamic.basemodules;

import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;

import java.util.List;

public class DynamicBaseModuleGui extends BaseModule.Gui {

    private List<String> customDependencies;

    public DynamicBaseModuleGui(BaseProject baseProject, String artifactName, List<String> customDependencies) {
        super(baseProject, artifactName);
        this.customDependencies = customDependencies;
    }

    @Override
    public List<String> getDependencies() {
        // The parent's list is extended in place, not copied.
        List<String> dependencies = super.getDependencies();
        dependencies.addAll(customDependencies);
        return dependencies;
    }

    @Override
    public String getGAV() {
        return baseProject.getArtifactGroup() + ':' + artifactName + ":$baseProjectVersion";
    }
}
