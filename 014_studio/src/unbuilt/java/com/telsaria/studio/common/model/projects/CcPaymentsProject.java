/*
 * Describes the credit card payments base project. The constructor sets its identity, the per-app
 * config properties for core, web, desktop and portal, five modules and one table. Some properties
 * depend on the owning project descriptor, which is not known during construction. They are
 * applied in setGroup, once the descriptor has been attached.
 */
package com.telsaria.studio.common.model.projects;

import com.telsaria.studio.backend.platform.ProjectGroupUtils;

public class CcPaymentsProject extends BaseProject {
    public CcPaymentsProject(ProjectGroup projectGroup) {
        super();
        dependsOn.add(projectGroup);
        name = "ccpayments";
        rootPackage = "com.telsaria.ccpayments";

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

        // The desktop app gets its own spring context, menu and message pack, but shares the
        // window, permission and views files with the web app.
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

        tables.add("cc_credit_card");
    }

    /**
     * The parent setGroup must run before applyConditionalConfigs, because the conditional checks
     * read the group field that it assigns. ProjectDescriptor calls this method from its
     * constructor for each of its base projects.
     */
    @Override
    public void setGroup(ProjectDescriptor projectDescriptor) {
        super.setGroup(projectDescriptor);

        applyConditionalConfigs();
    }

    /**
     * Overwrites some values written in the constructor, depending on the group. For example, when
     * shared views are required, the web viewsConfig changes from "ccpayments-gui-views.xml" to
     * "ccpayments-views.xml ccpayments-gui-views.xml". The portal, which set no viewsConfig of its
     * own, gets "ccpayments-views.xml".
     */
    private void applyConditionalConfigs() {
        // The persistence config is set for the client apps (web, desktop and portal) only when
        // the group needs it. Otherwise those apps keep whatever the constructor set, which here
        // includes no persistence entry.
        if (ProjectGroupUtils.requiresClientPersistenceConfig(group)) {
            webAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");
            desktopAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");
            portalAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");
        }
        if (ProjectGroupUtils.requiresSharedViewsConfig(group)) {
            webAppProperties.put("cuba.viewsConfig", "ccpayments-views.xml ccpayments-gui-views.xml");
            desktopAppProperties.put("cuba.viewsConfig", "ccpayments-views.xml ccpayments-gui-views.xml");
            portalAppProperties.put("cuba.viewsConfig", "ccpayments-views.xml");
        }
    }
}
