/*
 * Describes the ccpayments base project, which depends on the given CUBA project. The constructor
 * fills app property maps for the core, web, desktop and portal blocks and registers five modules
 * and one required table. Calling setGroup later adds persistence settings for the client blocks
 * and widens their views settings, so the final property maps depend on that call having happened.
 */
package com.telsaria.studio.common.model.base;

public class CcPaymentsProject extends BaseProject implements ProjectExtension {

    public CcPaymentsProject(CubaProject cubaProject) {
        this.dependsOn.add(cubaProject);
        this.name = "ccpayments";
        this.artifactGroup = "com.telsaria.ccpayments";
        this.coreAppProperties.put("cuba.springContextConfig", "ccpayments-spring.xml");
        this.coreAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");
        this.coreAppProperties.put("cuba.metadataConfig", "ccpayments-metadata.xml");
        this.coreAppProperties.put("cuba.viewsConfig", "ccpayments-views.xml");
        this.webAppProperties.put("cuba.springContextConfig", "ccpayments-web-spring.xml");
        this.webAppProperties.put("cuba.metadataConfig", "ccpayments-metadata.xml");
        this.webAppProperties.put("cuba.windowConfig", "ccpayments-screens.xml");
        this.webAppProperties.put("cuba.menuConfig", "ccpayments-web-menu.xml");
        this.webAppProperties.put("cuba.permissionConfig", "ccpayments-permissions.xml");
        this.webAppProperties.put("cuba.mainMessagePack", "com.telsaria.ccpayments.web");
        // Web and desktop views start as the GUI views file only; applyPersistenceOverrides later
        // replaces both with a value that also names the core views file.
        this.webAppProperties.put("cuba.viewsConfig", "ccpayments-gui-views.xml");

        this.desktopAppProperties.put("cuba.springContextConfig", "ccpayments-desktop-spring.xml");
        this.desktopAppProperties.put("cuba.metadataConfig", "ccpayments-metadata.xml");
        this.desktopAppProperties.put("cuba.windowConfig", "ccpayments-screens.xml");
        this.desktopAppProperties.put("cuba.menuConfig", "ccpayments-desktop-menu.xml");
        this.desktopAppProperties.put("cuba.permissionConfig", "ccpayments-permissions.xml");
        this.desktopAppProperties.put("cuba.mainMessagePack", "com.telsaria.ccpayments.desktop");
        this.desktopAppProperties.put("cuba.viewsConfig", "ccpayments-gui-views.xml");

        this.portalAppProperties.put("cuba.metadataConfig", "ccpayments-metadata.xml");

        // Each module receives this project, so its GAV and cached source path are built from this
        // project's artifact group.
        this.modules.add(new CcPaymentsGlobalModule(this));
        this.modules.add(new CcPaymentsCoreModule(this));
        this.modules.add(new CcPaymentsGuiModule(this));
        this.modules.add(new CcPaymentsWebModule(this));
        this.modules.add(new CcPaymentsDesktopModule(this));

        this.requiredTables.add("cc_credit_card");
    }

    @Override
    public void setGroup(BaseProjectsGroup group) {
        // The parent call runs first, and the overrides are applied again on every setGroup call.
        // The puts overwrite the same keys with the same values, so repeating them leaves the maps
        // unchanged.
        super.setGroup(group);
        applyPersistenceOverrides();
    }

    private void applyPersistenceOverrides() {
        this.webAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");
        this.desktopAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");
        this.portalAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");

        // One space-separated string names both files, so web becomes ccpayments-views.xml
        // followed by ccpayments-gui-views.xml, replacing the constructor's single-file value;
        // portal gets only the core views file.
        this.webAppProperties.put("cuba.viewsConfig", "ccpayments-views.xml ccpayments-gui-views.xml");
        this.desktopAppProperties.put("cuba.viewsConfig", "ccpayments-views.xml ccpayments-gui-views.xml");
        this.portalAppProperties.put("cuba.viewsConfig", "ccpayments-views.xml");
    }
}
