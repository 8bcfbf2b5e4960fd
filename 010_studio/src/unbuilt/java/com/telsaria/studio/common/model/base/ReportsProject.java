/*
 * Describes the "reports" base project, which depends on the platform project passed in. The
 * constructor sets the core, web and desktop app properties: spring, persistence, metadata, views,
 * screen, menu and credits files, and message packs. The portal gets only a metadata file. Five
 * modules and one required table are registered. setGroup then copies the persistence and views
 * files to the web, desktop and portal apps.
 */
package com.telsaria.studio.common.model.base;

public class ReportsProject extends BaseProject implements ProjectExtension{

    public ReportsProject(CubaProject cubaProject) {
        // The platform project is recorded as a dependency; the constructor does not otherwise
        // read it.
        this.dependsOn.add(cubaProject);
        this.name = "reports";
        this.artifactGroup = "com.telsaria.reports";

        coreAppProperties.put("cuba.springContextConfig", "reports-spring.xml");
        // Core is the only app given persistence and views files in the constructor; the other
        // apps receive the same files in setGroup.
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

        // The portal gets only metadata here; its persistence and views values arrive in
        // applyReportsGroupConfig.
        portalAppProperties.put("cuba.metadataConfig", "reports-metadata.xml");

        // No client, portal or toolkit module is registered for reports.
        modules.add(new ReportsGlobalModule(this));
        modules.add(new ReportsCoreModule(this));
        modules.add(new ReportsGuiModule(this));
        modules.add(new ReportsWebModule(this));
        modules.add(new ReportsDesktopModule(this));

        // report_report is the one table this project lists as required.
        requiredTables.add("report_report");
    }

    @Override
    public void setGroup(ProjectGroup group) {
        // Group-dependent keys are put after the superclass call, replacing any value already
        // stored under the same key.
        super.setGroup(group);
        applyReportsGroupConfig();
    }

    private void applyReportsGroupConfig() {
        // Web, desktop and portal receive the same persistence file that core got in the
        // constructor.
        webAppProperties.put("cuba.persistenceConfig", "reports-persistence.xml");
        desktopAppProperties.put("cuba.persistenceConfig", "reports-persistence.xml");
        portalAppProperties.put("cuba.persistenceConfig", "reports-persistence.xml");

        // Views follow the same pattern, matching core's reports-views.xml.
        webAppProperties.put("cuba.viewsConfig", "reports-views.xml");
        desktopAppProperties.put("cuba.viewsConfig", "reports-views.xml");
        portalAppProperties.put("cuba.viewsConfig", "reports-views.xml");
    }

}
