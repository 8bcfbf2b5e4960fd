/*
 * Describes the ccpayments add-on project, built on a CubaProject, with five modules including a
 * desktop one. The constructor sets default property maps for the core, web, desktop and portal
 * tiers. setGroup then layers overrides that depend on the group on top by calling
 * applyConfigOverrides, so the final maps depend on the group passed in. An override replaces a
 * constructor entry by key.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.backend.project.VersionUtils;

public class CcPaymentsProject extends BaseProject {

    @SuppressWarnings("unchecked")
    public CcPaymentsProject(CubaProject cubaProject) {
        dependsOn.add(cubaProject);
        name = "ccpayments";
        artifactGroup = "com.telsaria.ccpayments";

        // The core tier gets its own views file, while web and desktop start with only the gui
        // views file until an override widens them.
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
        webAppProperties.put("cuba.viewsConfig", "ccpayments-gui-views.xml");

        desktopAppProperties.put("cuba.springContextConfig", "ccpayments-desktop-spring.xml");
        desktopAppProperties.put("cuba.metadataConfig", "ccpayments-metadata.xml");
        desktopAppProperties.put("cuba.windowConfig", "ccpayments-screens.xml");
        desktopAppProperties.put("cuba.menuConfig", "ccpayments-desktop-menu.xml");
        desktopAppProperties.put("cuba.permissionConfig", "ccpayments-permissions.xml");
        desktopAppProperties.put("cuba.mainMessagePack", "com.telsaria.ccpayments.desktop");
        desktopAppProperties.put("cuba.viewsConfig", "ccpayments-gui-views.xml");

        portalAppProperties.put("cuba.metadataConfig", "ccpayments-metadata.xml");

        modules.add(new CcPaymentsGlobalModule(this));
        modules.add(new CcPaymentsCoreModule(this));
        modules.add(new CcPaymentsGuiModule(this));
        modules.add(new CcPaymentsWebModule(this));
        modules.add(new CcPaymentsDesktopModule(this));

        requiredTables.add("cc_credit_card");
    }

    @Override
    public void setGroup(ProjectGroup group) {
        super.setGroup(group);
        applyConfigOverrides();
    }

    private void applyConfigOverrides() {
        // When VersionUtils.isSnapshot(group) is true, web, desktop and portal also point
        // cuba.persistenceConfig at ccpayments-persistence.xml, which the constructor sets only
        // for core.
        if (VersionUtils.isSnapshot(group)) {
            webAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");
            desktopAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");
            portalAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");
        }

        // When stripReleaseCandidate(group) returns true, viewsConfig becomes a space-separated
        // list: web and desktop load ccpayments-views.xml then ccpayments-gui-views.xml, and
        // portal loads only ccpayments-views.xml. Entries are only added or replaced here, so a
        // later group that fails both checks keeps the earlier values.
        if (VersionUtils.stripReleaseCandidate(group)) {
            webAppProperties.put("cuba.viewsConfig",
                    "ccpayments-views.xml ccpayments-gui-views.xml");
            desktopAppProperties.put("cuba.viewsConfig",
                    "ccpayments-views.xml ccpayments-gui-views.xml");
            portalAppProperties.put("cuba.viewsConfig",
                    "ccpayments-views.xml");
        }
    }
}
