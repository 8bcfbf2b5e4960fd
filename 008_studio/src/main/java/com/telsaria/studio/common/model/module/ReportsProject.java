/*
 * Builds the description of the reports add-on. It depends on the given CUBA project, fills all
 * four property maps with the add-on's config file names, registers global, core, GUI, web and
 * desktop modules, and requires the report_report table. Persistence and view configs start in the
 * core scope only. They reach the web, desktop and portal scopes once setGroup assigns a group.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

public class ReportsProject extends BaseProject implements ProjectMarker {
    public ReportsProject(CubaProject cubaProject) {
        dependsOn.add(cubaProject);

        name = "reports";
        artifactGroup = "com.telsaria.reports";

        coreAppProperties.put("cuba.springContextConfig", "reports-spring.xml");
        coreAppProperties.put("cuba.persistenceConfig", "reports-persistence.xml");
        coreAppProperties.put("cuba.metadataConfig", "reports-metadata.xml");
        coreAppProperties.put("cuba.viewsConfig", "reports-views.xml");

        webAppProperties.put("cuba.springContextConfig", "reports-web-spring.xml");
        webAppProperties.put("cuba.metadataConfig", "reports-metadata.xml");
        webAppProperties.put("cuba.windowConfig", "reports-web-screens.xml");
        webAppProperties.put("cuba.menuConfig", "reports-web-menu.xml");
        webAppProperties.put("cuba.mainMessagePack", "com.telsaria.reports.web");
        webAppProperties.put("cuba.creditsConfig", "reports-credits.xml");

        desktopAppProperties.put("cuba.springContextConfig", "reports-desktop-spring.xml");
        desktopAppProperties.put("cuba.metadataConfig", "reports-metadata.xml");
        desktopAppProperties.put("cuba.windowConfig", "reports-desktop-screens.xml");
        desktopAppProperties.put("cuba.menuConfig", "reports-desktop-menu.xml");
        desktopAppProperties.put("cuba.mainMessagePack", "com.telsaria.reports.desktop");
        desktopAppProperties.put("cuba.creditsConfig", "reports-credits.xml");

        // Portal gets only the metadata config here; its persistence and view configs follow in
        // addPersistenceAndViews.
        portalAppProperties.put("cuba.metadataConfig", "reports-metadata.xml");

        modules.add(new ReportsGlobalModule(this));
        modules.add(new ReportsCoreModule(this));
        modules.add(new ReportsGuiModule(this));
        modules.add(new ReportsWebModule(this));
        // The desktop module is added here in the constructor, so it exists before any group is
        // set, unlike the desktop modules of the full-text search project.
        modules.add(new ReportsDesktopModule(this));

        requiredTables.add("report_report");
    }

    @Override
    public void setGroup(BaseProjectsGroup projectGroup) {
        super.setGroup(projectGroup);

        // Runs after the superclass has stored the group.
        addPersistenceAndViews();
    }

    /**
     * After this runs, all four scopes name reports-persistence.xml and reports-views.xml. The
     * core scope already received them in the constructor.
     */
    private void addPersistenceAndViews() {
        webAppProperties.put("cuba.persistenceConfig", "reports-persistence.xml");
        desktopAppProperties.put("cuba.persistenceConfig", "reports-persistence.xml");
        portalAppProperties.put("cuba.persistenceConfig", "reports-persistence.xml");
        webAppProperties.put("cuba.viewsConfig", "reports-views.xml");
        desktopAppProperties.put("cuba.viewsConfig", "reports-views.xml");
        portalAppProperties.put("cuba.viewsConfig", "reports-views.xml");
    }
}
