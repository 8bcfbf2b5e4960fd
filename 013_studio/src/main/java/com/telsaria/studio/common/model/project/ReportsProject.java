/*
 * Defines the reports base project. It depends on the given platform project, sets its name and
 * artifact group, and fills the core, web, desktop and portal property maps with its config file
 * names. It also registers five modules and marks report_report as a required table. Properties
 * that depend on the platform version are added only once a group is assigned, because the
 * VersionUtils checks need that group.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.backend.project.VersionUtils;

public class ReportsProject extends BaseProject {
    public ReportsProject(CubaProject cubaProject) {
        // A direct dependency, so dependencyOrder sorts this project after the platform project.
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

        portalAppProperties.put("cuba.metadataConfig", "reports-metadata.xml");

        modules.add(new ReportsGlobalModule(this));
        modules.add(new ReportsCoreModule(this));
        modules.add(new ReportsGuiModule(this));
        modules.add(new ReportsWebModule(this));
        modules.add(new ReportsDesktopModule(this));

        requiredTables.add("report_report");
    }

    /**
     * Runs the version checks right after the group is stored; ProjectGroup's constructor calls
     * this for each of its projects.
     */
    @Override
    public void setGroup(ProjectGroup group) {
        super.setGroup(group);
        applyConditionalConfigs();
    }

    /**
     * Only adds entries. The persistence config key is added when isPlatformAboveFive0 holds, and
     * the views config key when isPlatformAboveFive1 holds, each to the web, desktop and portal
     * maps. The core map already has both from the constructor.
     */
    private void applyConditionalConfigs() {
        if (VersionUtils.isPlatformAboveFive0(group)) {
            webAppProperties.put("cuba.persistenceConfig", "reports-persistence.xml");
            desktopAppProperties.put("cuba.persistenceConfig", "reports-persistence.xml");
            portalAppProperties.put("cuba.persistenceConfig", "reports-persistence.xml");
        }

        if (VersionUtils.isPlatformAboveFive1(group)) {
            webAppProperties.put("cuba.viewsConfig", "reports-views.xml");
            desktopAppProperties.put("cuba.viewsConfig", "reports-views.xml");
            portalAppProperties.put("cuba.viewsConfig", "reports-views.xml");
        }
    }
}
