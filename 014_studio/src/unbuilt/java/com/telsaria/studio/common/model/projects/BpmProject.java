/*
 * Describes the BPM base project. The constructor fills in the name, root package, the config file
 * properties for the core, web and portal apps, the four module objects and the table names. The
 * project is recorded as depending on the project group it receives.
 */
package com.telsaria.studio.common.model.projects;

public class BpmProject extends BaseProject {
    public BpmProject(ProjectGroup projectGroup) {
        // The parent constructor runs first so that the inherited collections exist before this
        // constructor writes entries into them.
        super();
        dependsOn.add(projectGroup);
        name = "bpm";
        rootPackage = "com.telsaria.bpm";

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

        // Each module is built with this project as its owner. This happens while the constructor
        // is still running, so the modules should not rely on fields that are set later.
        modules.add(new BpmGlobalModule(this));
        modules.add(new BpmCoreModule(this));
        modules.add(new BpmGuiModule(this));
        modules.add(new BpmWebModule(this));

        tables.add("bpm_proc_instance");
        linkTables.add("bpm_proc_task_user_link");
        // Sets "act_" as the table prefix, alongside the single entries in tables and linkTables.
        tablePrefix = "act_";
    }
}
