/*
 * Describes an add-on project that depends on the given core project. It names itself and its
 * artifact group, fills per-tier property maps with the add-on's configuration file names, and
 * registers its four modules and its table lists. Only the core, web and portal maps get entries
 * here.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BpmProject;
import com.telsaria.studio.common.model.base.CubaProject;

public class BpmAddon extends BaseProject implements ProjectMarker {

    /**
     * ProjectGroup reads dependsOn to pull the core project's group into its project search.
     */
    public BpmAddon(CubaProject coreModule) {
        dependsOn.add(coreModule);

        this.name = "bpm";
        this.artifactGroup = "com.telsaria.bpm";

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

        this.modules.add(new BpmProject.Core(this));
        this.modules.add(new BpmProject.Global(this));
        this.modules.add(new BpmProject.Gui(this));
        this.modules.add(new BpmProject.Web(this));

        this.requiredTables.add("bpm_proc_instance");

        this.nonModelTables.add("bpm_proc_task_user_link");
        // A single prefix string, kept apart from the explicit nonModelTables entries.
        this.nonModelPrefixTable = "act_";
    }
}
