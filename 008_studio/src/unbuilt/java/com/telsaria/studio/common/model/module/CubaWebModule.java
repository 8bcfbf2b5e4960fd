/*
 * Web module named cuba-web that supplies two dependency lists: one for the base project itself
 * and one for an application project that uses it. Both add client test artifacts chosen by
 * whether the group is modular. The web toolkit zip depends on the group version in the first
 * list, and in the second it is added only when the application has neither its own web toolkit
 * nor a charts base project.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;

import java.util.ArrayList;
import java.util.List;

public class CubaWebModule extends WebModule {

    public CubaWebModule(Project baseProject) {
        super(baseProject, "cuba-web");
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();
        dependencies.add("webcontent(\"" + getGAV() + ":web@zip\")");

        // Toolkit content is added only for group versions strictly above 4.0-SNAPSHOT.
        if (BaseProjectUtils.compareVersions(baseProject.getGroup().getVersion(), "4.0-SNAPSHOT") > 0) {
            dependencies.add("webcontent(\"" + baseProject.getArtifactGroup() + ":cuba-web-toolkit:$cubaVersion:web@zip\")");
        }

        if (BaseProjectUtils.isModularGroup(baseProject.getGroup())) {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client-tests:$cubaVersion\")");
        } else {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client:$cubaVersion:tests\")");
            dependencies.add("testCompile('org.jmockit:jmockit:1.15')");
        }
        return dependencies;
    }

    @Override
    public List<String> getModelDependencies(com.telsaria.studio.common.model.Project langProject) {
        List<String> dependencies = new ArrayList<>();
        dependencies.add("compile(\"" + getModelGAV(langProject) + "\")");
        dependencies.add("webcontent(\"" + getModelGAV(langProject) + ":web@zip\")");

        // Skipped when charts is present, since ChartsWebModule adds its own toolkit zip when the
        // project has no web toolkit.
        if (!hasChartsDependency(langProject) && !langProject.isWebToolkit()) {
            dependencies.add("webcontent(\"" + baseProject.getArtifactGroup() + ":cuba-web-toolkit:$cubaVersion:web@zip\")");
        }

        // Modularity is read here from the application's base projects group, not from this
        // module's own project group.
        if (BaseProjectUtils.isModularGroup(langProject.getBaseProjectsGroup())) {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client-tests:$cubaVersion\")");
        } else {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client:$cubaVersion:tests\")");
            dependencies.add("testCompile('org.jmockit:jmockit:1.15')");
        }
        return dependencies;
    }

    /**
     * Matches base projects by the exact name "charts", the name ChartsModule sets.
     */
    private boolean hasChartsDependency(com.telsaria.studio.common.model.Project langProject) {
        for (Project baseProject : langProject.getBaseProjects()) {
            if ("charts".equals(baseProject.getName())) {
                return true;
            }
        }
        return false;
    }

}
