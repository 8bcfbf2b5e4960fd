/*
 * Defines the required base project "cuba": its artifact group, default config properties for the
 * core, web, desktop and portal apps, its modules, and the tables it requires or keeps outside the
 * model. A REST API module is added only when the given platform version compares above
 * 6.0-SNAPSHOT. Setting a group then layers version-dependent properties over the constructor
 * defaults. Entity acceptance rejects a fixed list of names.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.backend.project.VersionUtils;

import java.util.Arrays;
import java.util.List;

public class CubaProject extends BaseProject {

    /**
     * Entities whose getName() is in this list are rejected by acceptsEntity, even when the base
     * class would accept them.
     */
    private static final List<String> excludedEntityNames = Arrays.asList("sys$FileDescriptor", "sec$UserSubstitution", "sys$Category");

    public CubaProject(String platformVersion) {
        this.name = "cuba";
        this.artifactGroup = "com.telsaria.cuba";
        this.required = true;

        this.coreAppProperties.put("cuba.springContextConfig", "cuba-spring.xml");
        this.coreAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");
        this.coreAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml");
        this.coreAppProperties.put("cuba.viewsConfig", "cuba-views.xml");
        this.coreAppProperties.put("cuba.mainMessagePack", "com.telsaria.cuba.core");

        this.webAppProperties.put("cuba.springContextConfig", "cuba-web-spring.xml");
        this.webAppProperties.put("cuba.dispatcherSpringContextConfig", "cuba-dispatcher-spring.xml");
        this.webAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml");
        this.webAppProperties.put("cuba.windowConfig", "cuba-web-screens.xml");
        this.webAppProperties.put("cuba.menuConfig", "cuba-web-menu.xml");
        this.webAppProperties.put("cuba.permissionConfig", "cuba-web-permissions.xml");
        this.webAppProperties.put("cuba.mainMessagePack", "com.telsaria.cuba.web");
        this.webAppProperties.put("cuba.creditsConfig", "cuba-credits.xml");

        this.desktopAppProperties.put("cuba.springContextConfig", "cuba-desktop-spring.xml");
        this.desktopAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml");
        this.desktopAppProperties.put("cuba.windowConfig", "cuba-desktop-screens.xml");
        this.desktopAppProperties.put("cuba.menuConfig", "cuba-desktop-menu.xml");
        this.desktopAppProperties.put("cuba.permissionConfig", "cuba-desktop-permissions.xml");
        // This value holds two package names separated by a space.
        this.desktopAppProperties.put("cuba.mainMessagePack", "com.telsaria.cuba.desktop com.telsaria.cuba.gui");
        this.desktopAppProperties.put("cuba.creditsConfig", "cuba-credits.xml");

        this.portalAppProperties.put("cuba.springContextConfig", "cuba-portal-spring.xml");
        this.portalAppProperties.put("cuba.dispatcherSpringContextConfig", "cuba-portal-dispatcher-spring.xml");
        this.portalAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml");
        this.portalAppProperties.put("cuba.mainMessagePack", "com.telsaria.cuba.core");

        this.modules.add(new CubaGlobalModule(this));
        this.modules.add(new CubaCoreModule(this));
        this.modules.add(new CubaClientModule(this));
        this.modules.add(new CubaGuiModule(this));
        this.modules.add(new CubaWebModule(this));
        this.modules.add(new CubaDesktopModule(this));
        this.modules.add(new CubaPortalModule(this));
        this.modules.add(new CubaWebToolkitModule(this));
        // A null version skips both the comparison and the REST API module.
        if (platformVersion != null && VersionUtils.compareVersions(platformVersion, "6.0-SNAPSHOT") > 0) {
            this.modules.add(new CubaRestApiModule(this));
        }

        // sys_db_changelog is listed both as a required table and as a non-model table.
        this.requiredTables.add("sys_db_changelog");
        this.requiredTables.add("sec_user");

        this.nonModelTables.add("sec_entity_log_attr");
        this.nonModelTables.add("sys_db_changelog");
        this.nonModelTables.add("sys_sequence");
    }

    @Override
    public boolean acceptsEntity(NamedItem entityName) {
        // Both conditions must hold: the base class accepts the entity, and its name is not one of
        // the three excluded names.
        return super.acceptsEntity(entityName) && !excludedEntityNames.contains(entityName.getName());
    }

    @Override
    public void setGroup(ProjectGroup group) {
        super.setGroup(group);

        // applyVersionConfig reads this.group, so it runs after super.setGroup.
        applyVersionConfig();
    }

    /**
     * The three checks are independent and run in this order, so a later one overwrites keys set
     * earlier or by the constructor. A group passing all three ends with cuba.persistenceConfig =
     * "base-persistence.xml cuba-persistence.xml" in all four apps. Keys are only added or
     * replaced, never removed.
     */
    private void applyVersionConfig() {
        if (VersionUtils.isPlatformAboveFive0(this.group)) {
            this.webAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");
            // Replaces the constructor's single-file web metadata value with three space-separated
            // files.
            this.webAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml cuba-gui-metadata.xml cuba-web-metadata.xml");

            this.desktopAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");
            this.desktopAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml cuba-gui-metadata.xml");

            this.portalAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");
        }
        if (VersionUtils.isPlatformAboveFive1(this.group)) {
            this.webAppProperties.put("cuba.viewsConfig", "cuba-views.xml");
            this.desktopAppProperties.put("cuba.viewsConfig", "cuba-views.xml");
            this.portalAppProperties.put("cuba.viewsConfig", "cuba-views.xml");
        }
        if (VersionUtils.isPlatformAboveSix2(this.group)) {
            this.coreAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
            this.webAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
            this.desktopAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
            this.portalAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
        }
    }
}
