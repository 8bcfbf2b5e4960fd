/*
 * Fixed "charts" project that depends on the given CUBA project, registers its four charts modules
 * and presets its web application properties. Setting its group may also add a window config
 * property, depending on ProjectUtils.needsWindowConfig.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.backend.pm.ProjectUtils;

/**
 * Charts project with its modules and web app properties.
 */
public class ChartsProject extends BaseProject implements ProjectExtension {
    /**
     * The name, artifact group, web properties and modules are all fixed here, so every instance
     * describes the same project apart from which CUBA project it depends on.
     */
    public ChartsProject(CubaProject cubaProject) {
        dependsOn.add(cubaProject);

        name = "charts";
        artifactGroup = "com.telsaria.charts";

        webAppProperties.put("cuba.dispatcherSpringContextConfig", "charts-dispatcher-spring.xml");
        webAppProperties.put("cuba.metadataConfig", "charts-metadata.xml");
        webAppProperties.put("cuba.creditsConfig", "charts-credits.xml");
        webAppProperties.put("cuba.mainMessagePack", "com.telsaria.charts.web");

        modules.add(new ChartsGlobalModule(this));
        modules.add(new ChartsGuiModule(this));
        modules.add(new ChartsWebModule(this));
        modules.add(new ChartsWebToolkitModule(this));
    }

    @Override
    public void setGroup(ProjectGroup group) {
        // The group has to be stored first, because applyWindowConfig reads the field.
        super.setGroup(group);
        applyWindowConfig();
    }

    /**
     * Only ever adds the property. A later group that does not need it leaves the earlier entry in
     * place.
     */
    private void applyWindowConfig() {
        if (ProjectUtils.needsWindowConfig(group)) {
            webAppProperties.put("cuba.windowConfig", "charts-web-screens.xml");
        }
    }
}
