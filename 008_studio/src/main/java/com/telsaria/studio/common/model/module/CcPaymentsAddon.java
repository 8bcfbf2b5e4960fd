/*
 * Describes the credit-card payments add-on, which depends on the given core project, fills
 * per-tier property maps (desktop included) and registers five modules. Once the project joins a
 * group, setGroup rewrites some web, desktop and portal entries so those tiers also load the
 * persistence file and the combined view files.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.CCPaymentsProject;
import com.telsaria.studio.common.model.base.CubaProject;

public class CcPaymentsAddon extends BaseProject implements ProjectMarker {

    public CcPaymentsAddon(CubaProject coreModule) {
        dependsOn.add(coreModule);

        this.name = "ccpayments";
        this.artifactGroup = "com.telsaria.ccpayments";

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
        // setGroup replaces this with "ccpayments-views.xml ccpayments-gui-views.xml"; the value
        // set here holds only until a group is set.
        webAppProperties.put("cuba.viewsConfig", "ccpayments-gui-views.xml");

        desktopAppProperties.put("cuba.springContextConfig", "ccpayments-desktop-spring.xml");
        desktopAppProperties.put("cuba.metadataConfig", "ccpayments-metadata.xml");
        desktopAppProperties.put("cuba.windowConfig", "ccpayments-screens.xml");
        desktopAppProperties.put("cuba.menuConfig", "ccpayments-desktop-menu.xml");
        desktopAppProperties.put("cuba.permissionConfig", "ccpayments-permissions.xml");
        desktopAppProperties.put("cuba.mainMessagePack", "com.telsaria.ccpayments.desktop");
        desktopAppProperties.put("cuba.viewsConfig", "ccpayments-gui-views.xml");

        portalAppProperties.put("cuba.metadataConfig", "ccpayments-metadata.xml");

        this.modules.add(new CCPaymentsProject.Core(this));
        this.modules.add(new CCPaymentsProject.Global(this));
        this.modules.add(new CCPaymentsProject.Gui(this));
        // The web module is a separate class, unlike the other modules, which are nested in
        // CCPaymentsProject.
        this.modules.add(new CcPaymentsWebModule(this));
        this.modules.add(new CCPaymentsProject.Desktop(this));

        this.requiredTables.add("cc_credit_card");
    }

    @Override
    public void setGroup(BaseProjectsGroup group) {
        // The parent runs first, so the overrides below are put last and win over any value
        // super.setGroup may store under the same keys.
        super.setGroup(group);

        // ProjectGroup's constructor calls setGroup for each of its projects, so these overrides
        // apply as soon as the add-on is placed in a group; repeat calls put the same values
        // again.
        applyConfigOverrides();
    }

    private void applyConfigOverrides() {
        webAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");
        desktopAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");
        portalAppProperties.put("cuba.persistenceConfig", "ccpayments-persistence.xml");

        // A space-separated list: web and desktop load both view files, while the portal gets only
        // the first.
        webAppProperties.put("cuba.viewsConfig", "ccpayments-views.xml ccpayments-gui-views.xml");
        desktopAppProperties.put("cuba.viewsConfig", "ccpayments-views.xml ccpayments-gui-views.xml");
        portalAppProperties.put("cuba.viewsConfig", "ccpayments-views.xml");
    }
}
