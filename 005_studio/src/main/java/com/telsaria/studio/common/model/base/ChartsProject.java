/*
 * Describes the charts add-on as a base project that depends on the core platform project passed
 * in. The constructor fixes its name, artifact group, web-tier app properties and four modules:
 * Global, Gui, Web and WebToolkit. Once a group is assigned, setGroup may add a screen config
 * property, depending on the group's platform version. The nested Web module builds the Gradle
 * lines that pull the add-on's web content into a client project.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Project;

import java.util.List;

public class ChartsProject extends BaseProject implements ReloadAppProperties {

    /**
     * The given project is recorded as a dependency before any properties are set, so the chart
     * modules always sit on top of it.
     */
    public ChartsProject(CubaProject cubaProject) {
        dependsOn.add(cubaProject);

        name = "charts";
        artifactGroup = "com.telsaria.charts";

        webAppProperties.put("cuba.dispatcherSpringContextConfig", "charts-dispatcher-spring.xml");
        webAppProperties.put("cuba.metadataConfig", "charts-metadata.xml");

        webAppProperties.put("cuba.creditsConfig", "charts-credits.xml");

        webAppProperties.put("cuba.mainMessagePack", "com.telsaria.charts.web");

        modules.add(new Global(this));
        modules.add(new Gui(this));
        modules.add(new Web(this));
        modules.add(new WebToolkit(this));
    }

    @Override
    public void setGroup(BaseProjectsGroup group) {
        super.setGroup(group);
        initGroupDependantProperties();
    }

    private void initGroupDependantProperties() {
        // The screen config is added only for groups on platform 5.6 or later; for older groups
        // the key is never put.
        if (BaseProjectVersions.platform_5_6_plus(group)) {
            webAppProperties.put("cuba.windowConfig", "charts-web-screens.xml");
        }
    }

    public static class Global extends BaseModule.Global{

        public Global(BaseProject baseProject) {
            super(baseProject, "charts-global");
        }
    }

    public static class Web extends BaseModule.Web {

        public Web(BaseProject baseProject) {
            super(baseProject, "charts-web");
        }

        @Override
        public List<String> getDependencies(Project project) {
            List<String> strings = super.getDependencies();
            strings.add("webcontent(\"com.telsaria.charts:charts-web:$cubaVersion:web@zip\")");
            if (!project.isWebToolkit()) {
                strings.add("webcontent(\"com.telsaria.charts:charts-web-toolkit:$cubaVersion:web@zip\")");
            }
            return strings;
        }
    }

    public static class Gui extends BaseModule.Gui{

        public Gui(BaseProject baseProject) {
            super(baseProject, "charts-gui");
        }
    }

    public static class WebToolkit extends BaseModule.WebToolkit{

        public WebToolkit(BaseProject baseProject) {
            super(baseProject, "charts-web-toolkit");
        }
    }
}
