/*
 * Describes the bpm base project entirely in its constructor. It depends on the given CUBA
 * project, fills core, web and portal app properties, adds global, core, GUI and web modules but
 * no desktop module, and records table information.
 */
package com.telsaria.studio.common.model.base;

public class BpmProject extends BaseProject implements ProjectExtension {
    public BpmProject(CubaProject cubaProject) {
        this.dependsOn.add(cubaProject);
        this.name = "bpm";
        this.artifactGroup = "com.telsaria.bpm";
        this.coreAppProperties.put("cuba.springContextConfig", "bpm-spring.xml");
        this.coreAppProperties.put("cuba.persistenceConfig", "bpm-persistence.xml");
        this.coreAppProperties.put("cuba.metadataConfig", "bpm-metadata.xml");
        this.coreAppProperties.put("cuba.viewsConfig", "bpm-views.xml");
        this.webAppProperties.put("cuba.springContextConfig", "bpm-web-spring.xml");
        this.webAppProperties.put("cuba.metadataConfig", "bpm-metadata.xml");
        // The web persistence and views settings are put here directly, not in a setGroup override
        // as in CcPaymentsProject.
        this.webAppProperties.put("cuba.persistenceConfig", "bpm-persistence.xml");
        this.webAppProperties.put("cuba.dispatcherSpringContextConfig", "bpm-dispatcher-spring.xml");
        this.webAppProperties.put("cuba.windowConfig", "bpm-web-screens.xml");
        this.webAppProperties.put("cuba.menuConfig", "bpm-web-menu.xml");
        this.webAppProperties.put("cuba.mainMessagePack", "com.telsaria.bpm.web");
        this.webAppProperties.put("cuba.creditsConfig", "bpm-credits.xml");
        this.webAppProperties.put("cuba.viewsConfig", "bpm-views.xml");
        this.portalAppProperties.put("cuba.metadataConfig", "bpm-metadata.xml");
        this.modules.add(new BpmGlobalModule(this));
        this.modules.add(new BpmCoreModule(this));
        this.modules.add(new BpmGuiModule(this));
        this.modules.add(new BpmWebModule(this));
        // One table goes to requiredTables and one to nonModelTables. nonModelPrefixTable holds a
        // single prefix string, act_, not a list.
        this.requiredTables.add("bpm_proc_instance");
        this.nonModelTables.add("bpm_proc_task_user_link");
        this.nonModelPrefixTable = "act_";
    }
}
