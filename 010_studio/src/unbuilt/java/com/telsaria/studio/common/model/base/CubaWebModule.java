/*
 * Declares the "cuba-web" module and builds Gradle dependency lines in two ways: for the platform
 * project itself from its own group, and for a given application project from that project's
 * coordinates and settings. Both add the module's web content zip, may add the web toolkit content
 * zip, and add test libraries in a form set by a group. hasChartsModule decides one of the toolkit
 * conditions by scanning the project's own base projects.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.List;

public class CubaWebModule extends WebModule {

    public CubaWebModule(BaseProject baseProject) {
        super(baseProject, "cuba-web");
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();

        // If getGAV returns "g:cuba-web:1", this adds webcontent("g:cuba-web:1:web@zip").
        dependencies.add("webcontent(\"" + getGAV() + ":web@zip\")");
        // getVersion is called on the group, so a group is needed at this point. Only versions
        // that compareVersions ranks above 4.0-SNAPSHOT get the toolkit web content.
        if (ProjectUtils.compareVersions(baseProject.getGroup().getVersion(), "4.0-SNAPSHOT") > 0) {
            dependencies.add("webcontent(\"" + baseProject.getArtifactGroup() + ":cuba-web-toolkit:$cubaVersion:web@zip\")");
        }

        // A group with tests artifacts gets one cuba-client-tests line; otherwise the classifier
        // form of cuba-client is added together with jmockit.
        if (ProjectUtils.hasTestsArtifacts(baseProject.getGroup())) {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client-tests:$cubaVersion\")");
        } else {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client:$cubaVersion:tests\")");
            dependencies.add("testCompile('org.jmockit:jmockit:1.15')");
        }

        return dependencies;
    }

    @Override
    public List<String> getDependenciesFor(Project project) {
        List<String> dependencies = new ArrayList<>();

        dependencies.add("compile(\"" + getCoordinates(project) + "\")");
        dependencies.add("webcontent(\"" + getCoordinates(project) + ":web@zip\")");
        // The toolkit content is added only when the project has no charts base project and is not
        // itself a web toolkit; either one is enough to leave it out.
        if (!hasChartsModule(project) && !project.isWebToolkit()) {
            dependencies.add("webcontent(\"" + baseProject.getArtifactGroup() + ":cuba-web-toolkit:$cubaVersion:web@zip\")");
        }

        // The test artifact form follows the project's base projects group rather than the group
        // of this module's base project.
        if (ProjectUtils.hasTestsArtifacts(project.getBaseProjectsGroup())) {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client-tests:$cubaVersion\")");
        } else {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client:$cubaVersion:tests\")");
            dependencies.add("testCompile('org.jmockit:jmockit:1.15')");
        }

        return dependencies;
    }

    private boolean hasChartsModule(Project project) {
        // The name must match "charts" exactly. The loop variable hides the baseProject field, so
        // the field is not consulted here.
        for (BaseProject baseProject : project.getOwnBaseProjects()) {
            if ("charts".equals(baseProject.getName()))
                return true;
        }
        return false;
    }
}
