/*
 * Describes the platform as a required base project: its name and artifact group, the application
 * properties it contributes to the core, web, desktop and portal apps, its modules, and the
 * database tables it requires or that sit outside the entity model. The constructor fills
 * everything that depends only on the platform version. setGroup then adds group-dependent
 * persistence, metadata and views settings to those maps, replacing some values put earlier.
 * Entity names in a fixed exclusion list are never reported as system entities.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.backend.pm.ProjectUtils;

import java.util.Arrays;
import java.util.List;

public class CubaProject extends BaseProject implements ProjectExtension {

    public static final String BASE_PACKAGE = "com.telsaria.cuba";
    public static final String BASE_NAME = "cuba";

    /**
     * Matched against entity names exactly in isSystemEntity; a listed name always yields false
     * there.
     */
    private static final List<String> EXCLUDED_ENTITIES = Arrays.asList(
            "sys$FileDescriptor",
            "sec$UserSubstitution",
            "sys$Category",
            "sys$AbstractNotPersistentEntity"
    );


    /**
     * platformVersion may be null, and the only effect of that is that no REST API module is
     * added.
     */
    public CubaProject(String platformVersion) {
        this.name = BASE_NAME;
        this.artifactGroup = BASE_PACKAGE;
        this.required = true;

        // Each app map takes file names keyed by the cuba.* property they configure.
        // applyCubaGroupConfig may later replace values for the same keys.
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
        // Desktop carries two message packs in one space-separated value.
        desktopAppProperties.put("cuba.mainMessagePack", "com.telsaria.cuba.desktop com.telsaria.cuba.gui");
        desktopAppProperties.put("cuba.creditsConfig", "cuba-credits.xml");

        portalAppProperties.put("cuba.springContextConfig", "cuba-portal-spring.xml");
        portalAppProperties.put("cuba.dispatcherSpringContextConfig", "cuba-portal-dispatcher-spring.xml");
        portalAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml");
        portalAppProperties.put("cuba.mainMessagePack", "com.telsaria.cuba.core");

        // Modules go into the list in this order, which is the order anything iterating modules
        // will see.
        modules.add(new CubaGlobalModule(this));
        modules.add(new CubaCoreModule(this));
        modules.add(new CubaClientModule(this));
        modules.add(new CubaGuiModule(this));
        modules.add(new CubaWebModule(this));
        modules.add(new CubaDesktopModule(this));
        modules.add(new CubaPortalModule(this));
        modules.add(new CubaWebToolkitModule(this));
        modules.add(new CubaWebThemesModule(this));
        // Only a version that compareVersions ranks above 6.0-SNAPSHOT adds the REST API module;
        // an equal version or null does not. The null check comes first, so compareVersions is
        // never called with null.
        if (platformVersion != null && ProjectUtils.compareVersions(platformVersion, "6.0-SNAPSHOT") > 0) {
            modules.add(new CubaRestApiModule(this));
        }

        requiredTables.add("sys_db_changelog");
        requiredTables.add("sec_user");

        // sys_db_changelog appears both as a required table and as a table outside the entity
        // model.
        nonModelTables.add("sec_entity_log_attr");
        nonModelTables.add("sys_db_changelog");
        nonModelTables.add("sys_sequence");
    }

    @Override
    public boolean isSystemEntity(BaseProjectEntity entity) {
        // Both conditions must hold: a listed name returns false even when the base rule says
        // true, and an unlisted name keeps the base answer.
        return super.isSystemEntity(entity) && !EXCLUDED_ENTITIES.contains(entity.getName());
    }

    @Override
    public void setGroup(ProjectGroup group) {
        // The superclass call comes first, and the platform settings are applied after it; because
        // they are map puts, they replace any value already stored under the same key.
        super.setGroup(group);
        applyCubaGroupConfig();
    }

    /**
     * Every step is a put, so calling setGroup again re-applies the same values rather than adding
     * more entries.
     */
    private void applyCubaGroupConfig() {
        webAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");
        // Web metadata changes from the constructor's single file to three space-separated files,
        // and desktop's changes to two.
        webAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml cuba-gui-metadata.xml cuba-web-metadata.xml");
        desktopAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");
        desktopAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml cuba-gui-metadata.xml");
        portalAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");

        webAppProperties.put("cuba.viewsConfig", "cuba-views.xml");
        desktopAppProperties.put("cuba.viewsConfig", "cuba-views.xml");
        portalAppProperties.put("cuba.viewsConfig", "cuba-views.xml");

        // This runs last, so its combined value replaces the plain cuba-persistence.xml entries
        // put just above. The core app's persistence value changes only here; otherwise the
        // constructor's value stays.
        if (ProjectUtils.usesBasePersistence(group)) {
            coreAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
            webAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
            desktopAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
            portalAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
        }
    }

}
