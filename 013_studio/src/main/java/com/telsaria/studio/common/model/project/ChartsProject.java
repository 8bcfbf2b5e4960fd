/*
 * Declares the base project "charts", which depends on the given core project, sets web app
 * properties and registers four modules. cuba.windowConfig is added only after setGroup receives a
 * group passing isPlatformAboveFive5.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.backend.project.VersionUtils;

public class ChartsProject extends BaseProject {

    public ChartsProject(CubaProject cubaProject) {
        this.dependsOn.add(cubaProject);

        this.name = "charts";
        this.artifactGroup = "com.telsaria.charts";

        this.webAppProperties.put("cuba.dispatcherSpringContextConfig", "charts-dispatcher-spring.xml");
        this.webAppProperties.put("cuba.metadataConfig", "charts-metadata.xml");
        this.webAppProperties.put("cuba.creditsConfig", "charts-credits.xml");
        this.webAppProperties.put("cuba.mainMessagePack", "com.telsaria.charts.web");

        this.modules.add(new ChartsGlobalModule(this));
        this.modules.add(new ChartsGuiModule(this));
        this.modules.add(new ChartsWebModule(this));
        this.modules.add(new ChartsWebToolkitModule(this));
    }

    @Override
    public void setGroup(ProjectGroup group) {
        super.setGroup(group);

        // The check reads this.group, so it runs after super.setGroup. It only adds the key and
        // never removes it.
        applyWindowConfig();
    }

    private void applyWindowConfig() {
        if(VersionUtils.isPlatformAboveFive5(this.group)) {
            this.webAppProperties.put("cuba.windowConfig", "charts-web-screens.xml");
        }
    }
}
