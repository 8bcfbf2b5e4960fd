/*
 * Describes the bpm base project. Its constructor records a dependency on the given CubaProject,
 * fills the core, web and portal property maps with its configuration file names, registers
 * global, core, gui and web modules, and lists the tables it needs. The nested module classes pass
 * their artifact names to the generic base modules. The core and web modules also append a zipped
 * artifact line to the dependency list they inherit.
 */
package com.telsaria.studio.common.model.base;

import java.util.List;

public class BpmProject extends BaseProject implements ReloadAppProperties {

    public BpmProject(CubaProject cubaProject) {
        dependsOn.add(cubaProject);
        name = "bpm";
        artifactGroup = "com.telsaria.bpm";

        // Plain put calls rather than addProperty, so these are the starting values that later
        // additive properties merge against.
        coreAppProperties.put("cuba.springContextConfig", "bpm-spring.xml");
        coreAppProperties.put("cuba.persistenceConfig", "bpm-persistence.xml");
        coreAppProperties.put("cuba.metadataConfig", "bpm-metadata.xml");
        coreAppProperties.put("cuba.viewsConfig", "bpm-views.xml");

        webAppProperties.put("cuba.springContextConfig", "bpm-web-spring.xml");
        webAppProperties.put("cuba.metadataConfig", "bpm-metadata.xml");
        webAppProperties.put("cuba.persistenceConfig", "bpm-persistence.xml");
        webAppProperties.put("cuba.dispatcherSpringContextConfig", "bpm-dispatcher-spring.xml");
        webAppProperties.put("cuba.windowConfig", "bpm-web-screens.xml");
        webAppProperties.put("cuba.menuConfig", "bpm-web-menu.xml");
        webAppProperties.put("cuba.mainMessagePack", "com.telsaria.bpm.web");
        webAppProperties.put("cuba.creditsConfig", "bpm-credits.xml");
        webAppProperties.put("cuba.viewsConfig", "bpm-views.xml");

        portalAppProperties.put("cuba.metadataConfig", "bpm-metadata.xml");

        modules.add(new Global(this));
        modules.add(new Core(this));
        modules.add(new Gui(this));
        modules.add(new Web(this));

        requiredTables.add("bpm_proc_instance");
        nonModelTables.add("bpm_proc_task_user_link");
        nonModelPrefixTable = "act_";
    }

    public static class Global extends BaseModule.Global {

        public Global(BaseProject baseProject) {
            super(baseProject, "bpm-global");
        }
    }

    public static class Core extends BaseModule.Core {

        public Core(BaseProject baseProject) {
            super(baseProject, "bpm-core");
        }

        @Override
        public List<String> getDependencies() {
            List<String> strings = super.getDependencies();
            // Adds a dbscripts line for the module's db zip, built from getGAV().
            strings.add("dbscripts(\"" + getGAV() + ":db@zip\")");
            return strings;
        }
    }

    public static class Gui extends BaseModule.Gui {

        public Gui(BaseProject baseProject) {
            super(baseProject, "bpm-gui");
        }
    }

    public static class Web extends BaseModule.Web {

        public Web(BaseProject baseProject) {
            super(baseProject, "bpm-web");
        }

        @Override
        public List<String> getDependencies() {
            List<String> strings = super.getDependencies();
            // Adds a webcontent line for the module's web zip on top of the inherited
            // dependencies.
            strings.add("webcontent(\"" + getGAV() + ":web@zip\")");
            return strings;
        }
    }
}
