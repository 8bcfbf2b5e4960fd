/*
 * Web module named reports-web, with a web content zip line that depends on the version.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.backend.project.VersionUtils;

import java.util.List;

public class ReportsWebModule extends WebModule {
    public ReportsWebModule(BaseProject baseProject) {
        super(baseProject, "reports-web");
    }

    @Override
    public List<String> getDependencies() {
        // Needs a group. The web content zip is added only when the group version compares
        // strictly above "4.0" and isPlatformAboveFive2 is false; otherwise only the compile line
        // remains.
        List<String> classpath = super.getDependencies();
        if (VersionUtils.compareVersions(baseProject.getGroup().getVersion(), "4.0") > 0 &&
                !VersionUtils.isPlatformAboveFive2(baseProject.getGroup())) {
            classpath.add("webcontent(\"" + getGAV() + ":web@zip\")");
        }
        return classpath;
    }
}
