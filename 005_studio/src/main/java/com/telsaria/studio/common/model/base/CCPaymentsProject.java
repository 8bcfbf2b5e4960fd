/*
 * Describes the ccpayments base project. It depends on the given CubaProject and sets up property
 * maps for the core, web, desktop and portal clients, plus five modules and one required table.
 * Attaching it to a group through setGroup rewrites the persistence and views settings in the web,
 * desktop and portal maps. Its web module replaces the inherited project-aware dependency list
 * with a single compile line.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.List;

public class CCPaymentsProject extends BaseProject implements ReloadAppProperties {

    public CCPaymentsProject(CubaProject cubaProject) {
        dependsOn.add(cubaProject);
        name = "ccpayments";
        artifactGroup = "com.telsaria.ccpayments";

        coreAppProperties.put("cuba.springContextConfig", "ccpayments-spring.xml");
        coreAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");
        coreAppProperties.put("cuba.metadataConfig", "ccpayments-metadata.xml");
        coreAppProperties.put("cuba.viewsConfig", "ccpayments-views.xml");

        webAppProperties.put("cuba.springContextConfig", "ccpayments-web-spring.xml");
        webAppProperties.put("cuba.metadataConfig", "ccpayments-metadata.xml");
        webAppProperties.put("cuba.windowConfig", "ccpayments-screens.xml");
        webAppProperties.put("cuba.menuConfig", "ccpayments-web-menu.xml");
        webAppProperties.put("cuba.permissionConfig", "ccpayments-permissions.xml");
        webAppProperties.put("cuba.mainMessagePack", "com.telsaria.ccpayments.web");
        // Replaced by the combined value from initGroupDependantProperties once the project joins
        // a group.
        webAppProperties.put("cuba.viewsConfig", "ccpayments-gui-views.xml");

        desktopAppProperties.put("cuba.springContextConfig", "ccpayments-desktop-spring.xml");
        desktopAppProperties.put("cuba.metadataConfig", "ccpayments-metadata.xml");
        desktopAppProperties.put("cuba.windowConfig", "ccpayments-screens.xml");
        desktopAppProperties.put("cuba.menuConfig", "ccpayments-desktop-menu.xml");
        desktopAppProperties.put("cuba.permissionConfig", "ccpayments-permissions.xml");
        desktopAppProperties.put("cuba.mainMessagePack", "com.telsaria.ccpayments.desktop");
        desktopAppProperties.put("cuba.viewsConfig", "ccpayments-gui-views.xml");

        portalAppProperties.put("cuba.metadataConfig", "ccpayments-metadata.xml");

        modules.add(new Global(this));
        modules.add(new Core(this));
        modules.add(new Gui(this));
        modules.add(new Web(this));
        modules.add(new Desktop(this));

        requiredTables.add("cc_credit_card");
    }

    @Override
    public void setGroup(BaseProjectsGroup group) {
        // BaseProjectsGroup's constructor calls this for each member, so the values below take
        // effect as soon as the project joins a group. Calling it again writes the same values.
        super.setGroup(group);
        initGroupDependantProperties();
    }

    private void initGroupDependantProperties() {
        // Uses put, so it overwrites the constructor's settings. Web and desktop move from the gui
        // views file alone to both views files, portal gains its first views entry, and all three
        // gain a persistence entry.
        webAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");
        desktopAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");
        portalAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");

        webAppProperties.put("cuba.viewsConfig",
                "ccpayments-views.xml ccpayments-gui-views.xml");
        desktopAppProperties.put("cuba.viewsConfig",
                "ccpayments-views.xml ccpayments-gui-views.xml");
        portalAppProperties.put("cuba.viewsConfig",
                "ccpayments-views.xml");
    }

    public static class Global extends BaseModule.Global {

        public Global(BaseProject baseProject) {
            super(baseProject, "ccpayments-global");
        }
    }

    public static class Core extends BaseModule.Core {

        public Core(BaseProject baseProject) {
            super(baseProject, "ccpayments-core");
        }

        @Override
        public List<String> getDependencies() {
            List<String> strings = super.getDependencies();
            strings.add("dbscripts(\"" + getGAV() + ":db@zip\")");
            return strings;
        }
    }

    public static class Gui extends BaseModule.Gui {

        public Gui(BaseProject baseProject) {
            super(baseProject, "ccpayments-gui");
        }
    }

    public static class Web extends BaseModule.Web {

        public Web(BaseProject baseProject) {
            super(baseProject, "ccpayments-web");
        }

        @Override
        public List<String> getDependencies(Project project) {
            List<String> strings = new ArrayList<>();
            strings.add("compile(\"" + getGAV(project) + "\")");
            return strings;
        }
    }

    public static class Desktop extends BaseModule.Desktop {

        public Desktop(BaseProject baseProject) {
            super(baseProject, "ccpayments-desktop");
        }
    }
}
