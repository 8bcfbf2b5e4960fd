/*
 * Defines the required cuba base project: its artifact group, the config files each tier's app
 * properties name, its modules, and tables it requires or that lie outside the model. The
 * constructor fills the core, web, desktop and portal property maps. setGroup then overwrites and
 * extends some of them, putting base-persistence.xml before cuba-persistence.xml when the group
 * has base persistence. A legacy module is added only for platform versions above 6.0-SNAPSHOT,
 * and isSystemEntity narrows the inherited check with four excluded entity names.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;

import java.util.Arrays;
import java.util.List;

public class CubaProject extends Project implements ProjectMarker {

    /**
     * Entities with these names are never reported as system entities by this project.
     */
    private static final List<String> EXCLUDED_ENTITY_NAMES = Arrays.asList(
            "sys$FileDescriptor",
            "sec$UserSubstitution",
            "sys$Category",
            "sys$AbstractNotPersistentEntity"
    );

    public CubaProject(String platformVersion) {
        super();

        this.name = "cuba";
        this.artifactGroup = "com.telsaria.cuba";
        this.required = true;

        coreAppProperties.put("cuba.springContextConfig", "cuba-spring.xml");
        coreAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");
        coreAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml");
        coreAppProperties.put("cuba.viewsConfig", "cuba-views.xml");
        coreAppProperties.put("cuba.mainMessagePack", "com.telsaria.cuba.core");

        webAppProperties.put("cuba.springContextConfig", "cuba-web-spring.xml");
        webAppProperties.put("cuba.dispatcherSpringContextConfig", "cuba-dispatcher-spring.xml");
        webAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml");
        webAppProperties.put("cuba.windowConfig", "cuba-web-screens.xml");
        webAppProperties.put("cuba.menuConfig", "cuba-web-menu.xml");
        webAppProperties.put("cuba.permissionConfig", "cuba-web-permissions.xml");
        webAppProperties.put("cuba.mainMessagePack", "com.telsaria.cuba.web");
        webAppProperties.put("cuba.creditsConfig", "cuba-credits.xml");

        desktopAppProperties.put("cuba.springContextConfig", "cuba-desktop-spring.xml");
        desktopAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml");
        desktopAppProperties.put("cuba.windowConfig", "cuba-desktop-screens.xml");
        desktopAppProperties.put("cuba.menuConfig", "cuba-desktop-menu.xml");
        desktopAppProperties.put("cuba.permissionConfig", "cuba-desktop-permissions.xml");
        // Several message packs are given in one value, separated by a space.
        desktopAppProperties.put("cuba.mainMessagePack", "com.telsaria.cuba.desktop com.telsaria.cuba.gui");
        desktopAppProperties.put("cuba.creditsConfig", "cuba-credits.xml");

        portalAppProperties.put("cuba.springContextConfig", "cuba-portal-spring.xml");
        portalAppProperties.put("cuba.dispatcherSpringContextConfig", "cuba-portal-dispatcher-spring.xml");
        portalAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml");
        portalAppProperties.put("cuba.mainMessagePack", "com.telsaria.cuba.core");

        this.modules.add(new CubaGlobalModule(this));
        this.modules.add(new CubaCoreTestsModule(this));
        this.modules.add(new CubaCoreModule(this));
        this.modules.add(new CubaGuiTestModule(this));
        this.modules.add(new CubaWebModule(this));
        this.modules.add(new CubaDesktopTestModule(this));
        this.modules.add(new CubaPortalTestModule(this));
        this.modules.add(new CubaRestApiModule(this));

        // A null version skips the check, and only a strictly positive comparison qualifies, so
        // 6.0-SNAPSHOT itself gets no legacy module.
        if (platformVersion != null && BaseProjectUtils.compareVersions(platformVersion, "6.0-SNAPSHOT") > 0) {
            this.modules.add(new CubaLegacyModule(this));
        }

        // sys_db_changelog appears both as a required table and as a non-model table.
        this.requiredTables.add("sys_db_changelog");
        this.requiredTables.add("sec_user");

        this.nonModelTables.add("sec_entity_log_attr");
        this.nonModelTables.add("sys_db_changelog");
        this.nonModelTables.add("sys_sequence");
    }

    @Override
    public boolean isSystemEntity(DataStoreEntity datastoreEntity) {
        // An entity counts as a system entity only if the inherited check agrees and its name is
        // not in the exclusion list.
        return super.isSystemEntity(datastoreEntity) && !EXCLUDED_ENTITY_NAMES.contains(datastoreEntity.getName());
    }

    @Override
    public void setGroup(ProjectGroup group) {
        super.setGroup(group);

        // updateConfigs runs on every group change and reads the group, so it comes after the
        // inherited setGroup.
        updateConfigs();
    }

    private void updateConfigs() {
        // Web gets three metadata files in place of the single one set in the constructor, and
        // desktop gets two.
        webAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");
        webAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml cuba-gui-metadata.xml cuba-web-metadata.xml");
        desktopAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");
        desktopAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml cuba-gui-metadata.xml");
        portalAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");

        webAppProperties.put("cuba.viewsConfig", "cuba-views.xml");
        desktopAppProperties.put("cuba.viewsConfig", "cuba-views.xml");
        portalAppProperties.put("cuba.viewsConfig", "cuba-views.xml");

        // Applied after the defaults above, so with base persistence every tier, core included,
        // lists base-persistence.xml first. Without it, core keeps the value it already had.
        if (BaseProjectUtils.hasBasePersistence(group)) {
            coreAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
            webAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
            desktopAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
            portalAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
        }
    }
}
