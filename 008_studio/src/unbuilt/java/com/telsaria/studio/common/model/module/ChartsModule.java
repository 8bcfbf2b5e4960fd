/*
 * Describes the charts base project, which depends on the given CUBA project, uses artifact group
 * com.telsaria.charts, fills its web app properties and registers core, GUI, web and REST modules.
 * Setting the group also sets a window config property, but only when the group has a window
 * config.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;

public class ChartsModule extends Project implements ProjectMarker {

    public ChartsModule(CubaProject baseProject) {
        super();

        this.dependsOn.add(baseProject);
        this.name = "charts";
        this.artifactGroup = "com.telsaria.charts";

        webAppProperties.put("cuba.dispatcherSpringContextConfig", "charts-dispatcher-spring.xml");
        webAppProperties.put("cuba.metadataConfig", "charts-metadata.xml");
        webAppProperties.put("cuba.creditsConfig", "charts-credits.xml");
        webAppProperties.put("cuba.mainMessagePack", "com.telsaria.charts.web");

        this.modules.add(new ChartsCoreModule(this));
        this.modules.add(new ChartsGuiModule(this));
        this.modules.add(new ChartsWebModule(this));
        this.modules.add(new ChartsRestModule(this));
    }

    @Override
    public void setGroup(ProjectGroup group) {
        super.setGroup(group);

        // Runs after the inherited setGroup, and updateWindowConfig reads the group field.
        updateWindowConfig();
    }

    private void updateWindowConfig() {
        // When the check fails, no window config entry is written here.
        if (BaseProjectUtils.hasWindowConfig(group)) {
            webAppProperties.put("cuba.windowConfig", "charts-web-screens.xml");
        }
    }
}
