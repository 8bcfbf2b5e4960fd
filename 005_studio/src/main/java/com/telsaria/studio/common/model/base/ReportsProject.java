/*
 * Models the reports add-on project for the generator. The constructor links it to the given CUBA
 * project, sets its name and artifact group, and fills the core, web, desktop and portal property
 * maps with reports config file names. It then registers five modules (global, core, gui, web,
 * desktop) and the report_report required table. setGroup later adds the persistence and views
 * configs to the web, desktop and portal maps. Each nested module class only passes its module
 * artifact name to the matching base module, and Core also adds a db-scripts dependency.
 */
package com.telsaria.studio.common.model.base;

import java.util.List;

/**
 * Reports project
 */
public class ReportsProject
        extends BaseProject
        implements ReloadAppProperties {

    /**
     * Records the CUBA project as a dependency, so the reports project is always built on top of
     * the platform project passed in.
     */
    public ReportsProject(CubaProject cubaProject) {
        dependsOn.add(cubaProject);

        name = "reports";
        artifactGroup = "com.telsaria.reports";

        // Core tier gets all four configs up front, while the web, desktop and portal tiers get
        // persistence and views only once a group is set.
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

        // Module order follows the tier layering: global first, then core, gui, web and desktop.
        modules.add(new Global(this));
        modules.add(new Core(this));
        modules.add(new Gui(this));
        modules.add(new Web(this));
        modules.add(new Desktop(this));

        requiredTables.add("report_report");
    }

    /**
     * Runs the base group handling first, then puts the group-dependent properties into the maps.
     */
    @Override
    public void setGroup(BaseProjectsGroup group) {
        super.setGroup(group);

        initGroupDependantProperties();
    }

    /**
     * Sets the same persistence and views file for three tiers; calling it again puts identical
     * values, so repeated setGroup calls give the same result.
     */
    private void initGroupDependantProperties() {
        webAppProperties.put("cuba.persistenceConfig", "reports-persistence.xml");
        desktopAppProperties.put("cuba.persistenceConfig", "reports-persistence.xml");
        portalAppProperties.put("cuba.persistenceConfig", "reports-persistence.xml");

        webAppProperties.put("cuba.viewsConfig", "reports-views.xml");
        desktopAppProperties.put("cuba.viewsConfig", "reports-views.xml");
        portalAppProperties.put("cuba.viewsConfig", "reports-views.xml");
    }


    public static class Global extends BaseModule.Global {

        public Global(BaseProject project) {
            super(project, "reports-global");
        }
    }

    public static class Core extends BaseModule.Core {

        public Core(BaseProject project) {
            super(project, "reports-core");
        }

        @Override
        public List<String> getDependencies() {
            List<String> strings = super.getDependencies();
            // Appends a db-scripts dependency to the base list; if getGAV() gave "g:a:v" the entry
            // would read dbscripts("g:a:v:db@zip").
            strings.add("dbscripts(\"" + getGAV() + ":db@zip\")");
            return strings;
        }
    }

    public static class Gui extends BaseModule.Gui {

        public Gui(BaseProject project) {
            super(project, "reports-gui");
        }
    }

    public static class Web extends BaseModule.Web {

        public Web(BaseProject project) {
            super(project, "reports-web");
        }

        /**
         * Returns the base dependency list unchanged; unlike Core, nothing is added here.
         */
        @Override
        public List<String> getDependencies() {
            return super.getDependencies();
        }
    }

    public static class Desktop extends BaseModule.Desktop {

        public Desktop(BaseProject project) {
            super(project, "reports-desktop");
        }
    }
}
