/*
 * Web module "cuba-web" with two dependency lists. getDependencies() extends the inherited list
 * for this base project, while getDependenciesFor(project) starts fresh for a consuming project.
 * Both add web content zips and choose client test artifacts by platform version.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.backend.project.VersionUtils;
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
        dependencies.add("webcontent(\"" + getGAV() + ":web@zip\")");

        // The group's raw version string is compared here, so the toolkit zip is added only for
        // versions ordered above 4.0-SNAPSHOT.
        if (VersionUtils.compareVersions(baseProject.getGroup().getVersion(), "4.0-SNAPSHOT") > 0) {
            dependencies.add("webcontent(\"" + baseProject.getArtifactGroup() + ":cuba-web-toolkit:$cubaVersion" + ":web@zip\")");
        }

        if (VersionUtils.isPlatformAboveFive999(baseProject.getGroup())) {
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
        dependencies.add("compile(\"" + getGavFor(project) + "\")");
        dependencies.add("webcontent(\"" + getGavFor(project) + ":web@zip\")");
        // When a charts base project is present, ChartsWebModule.getDependenciesFor adds the
        // charts-web-toolkit zip instead, provided the project is not a web toolkit.
        if(!hasChartsBaseProject(project) && !project.isWebToolkit()) {
            dependencies.add("webcontent(\"" + baseProject.getArtifactGroup() + ":cuba-web-toolkit:$cubaVersion" + ":web@zip\")");
        }

        // This decision uses the project's base projects group, not the baseProject group that
        // getDependencies() checks.
        if (VersionUtils.isAfter5999Snapshot(project.getBaseProjectsGroup())) {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client-tests:$cubaVersion\")");
        } else {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client:$cubaVersion:tests\")");
            dependencies.add("testCompile('org.jmockit:jmockit:1.15')");
        }

        return dependencies;
    }

    private boolean hasChartsBaseProject(Project project) {
        // Matches by the exact name "charts". Because equals is called on the literal, a null name
        // simply fails to match.
        for (com.telsaria.studio.common.model.base.BaseProject candidate : project.allBaseProjects()) {
            if("charts".equals(candidate.getName())) {
                return true;
            }
        }
        return false;
    }
}
