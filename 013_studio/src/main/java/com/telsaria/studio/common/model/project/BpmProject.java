/*
 * Describes the bpm add-on project, built on top of a given CubaProject. The constructor fills the
 * inherited collections: the project it depends on, its name and artifact group, per-tier property
 * maps pointing at bpm configuration files, four modules in global, core, gui, web order, and its
 * table lists.
 */
package com.telsaria.studio.common.model.project;

public class BpmProject extends BaseProject {
    @SuppressWarnings("unchecked")
    public BpmProject(CubaProject cubaProject) {
        // The passed CubaProject is the only dependency added here.
        dependsOn.add(cubaProject);
        name = "bpm";
        artifactGroup = "com.telsaria.bpm";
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

        modules.add(new BpmGlobalModule(this));
        modules.add(new BpmCoreModule(this));
        modules.add(new BpmGuiModule(this));
        modules.add(new BpmWebModule(this));

        // bpm_proc_instance is listed as a required table, bpm_proc_task_user_link as a non-model
        // table, and act_ as the prefix for non-model tables.
        requiredTables.add("bpm_proc_instance");
        nonModelTables.add("bpm_proc_task_user_link");
        nonModelPrefixTable = "act_";
    }

}
