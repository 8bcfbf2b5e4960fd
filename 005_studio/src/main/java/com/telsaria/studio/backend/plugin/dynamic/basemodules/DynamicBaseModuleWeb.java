/*
 * Web base module that appends custom dependency entries to the parent's list. Its project-aware
 * variant may add one more entry built from a web toolkit coordinate. Its GAV ends with the
 * literal $baseProjectVersion, for example org.example:my-web:$baseProjectVersion.
 */
package com.telsaria.studio.backend.plugin.dynamic.basemodules;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;

import java.util.List;

public class DynamicBaseModuleWeb extends BaseModule.Web {

    private List<String> customDependencies;
    private String webToolkitDependency;

    public DynamicBaseModuleWeb(BaseProject baseProject, String artifactName, List<String> customDependencies, String webToolkitDependency) {
        super(baseProject, artifactName);
        this.customDependencies = customDependencies;
        this.webToolkitDependency = webToolkitDependency;
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();
        dependencies.addAll(customDependencies);
        return dependencies;
    }

    @Override
    public List<String> getDependencies(Project project) {
        // Starts from the combined parent and custom list.
        List<String> strings = getDependencies();
        // Only projects without the web toolkit get the extra entry, which wraps the stored
        // coordinate, so g:a:1 becomes webcontent("g:a:1"). Toolkit projects get just the combined
        // list.
        if (!project.isWebToolkit()) {
            strings.add("webcontent(\"" + webToolkitDependency + "\")");
        }
        return strings;
    }

    @Override
    public String getGAV() {
        return baseProject.getArtifactGroup() + ':' + artifactName + ":$baseProjectVersion";
    }
}
