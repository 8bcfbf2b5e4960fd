/*
 * Defines the fixed "cuba" platform project. The constructor fills each client property map with
 * default config file names, registers a fixed set of modules, adds a REST API module depending on
 * the base project id, and lists required and non-model tables. Setting the group rewrites the
 * persistence, metadata and views entries according to that group. The system-entity check removes
 * a fixed list of entity names from the inherited rule.
 */
package com.telsaria.studio.common.model.b;

import com.telsaria.studio.backend.baseprojects.ProjectGroupUtils;

import java.util.Arrays;
import java.util.List;

public class CubaProject extends AppProject implements PlatformProject {

    public static final String CUBA_PACKAGE = "com.telsaria.cuba";
    /**
     * Entity names that are never treated as system entities, even when their model marks them as
     * system level.
     */
    private static final List<String> SYSTEM_ENTITIES = Arrays.asList("sys$FileDescriptor", "sec$UserSubstitution", "sys$Category", "sys$AbstractNotPersistentEntity");

    public CubaProject(String baseProjectId) {
        name = "cuba";
        artifactGroup = CUBA_PACKAGE;
        required = true;

        // Written with put rather than setProperty, so the values are stored as-is without "+"
        // merging.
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
        // Holds two space-separated packages, which applyProperty's "+" merge would treat as
        // separate tokens.
        desktopAppProperties.put("cuba.mainMessagePack", "com.telsaria.cuba.desktop com.telsaria.cuba.gui");
        desktopAppProperties.put("cuba.creditsConfig", "cuba-credits.xml");

        portalAppProperties.put("cuba.springContextConfig", "cuba-portal-spring.xml");
        portalAppProperties.put("cuba.dispatcherSpringContextConfig", "cuba-portal-dispatcher-spring.xml");
        portalAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml");
        portalAppProperties.put("cuba.mainMessagePack", "com.telsaria.cuba.core");

        modules.add(new CubaGlobalModule(this));
        modules.add(new CubaCoreModule(this));
        modules.add(new CubaClientModule(this));
        modules.add(new CubaGuiModule(this));
        modules.add(new CubaWebModule(this));
        modules.add(new CubaDesktopModule(this));
        modules.add(new CubaPortalModule(this));
        modules.add(new CubaWebToolkitModule(this));
        modules.add(new CubaWebThemesModule(this));

        // The REST API module is added only when baseProjectId is non-null and compareVersions
        // ranks it above "6.0-SNAPSHOT"; a null id skips it.
        if (baseProjectId != null &&
                ProjectGroupUtils.compareVersions(baseProjectId, "6.0-SNAPSHOT") > 0) {
            modules.add(new CubaRestApiModule(this));
        }

        // sys_db_changelog is listed both as required and as a non-model table.
        requiredTables.add("sys_db_changelog");
        requiredTables.add("sec_user");
        nonModelTables.add("sec_entity_log_attr");
        nonModelTables.add("sys_db_changelog");
        nonModelTables.add("sys_sequence");
    }

    @Override
    public boolean isSystemEntity(DataStoreEntity entity) {
        // For example, a system-level entity named "sys$Category" returns false here.
        return super.isSystemEntity(entity) && !SYSTEM_ENTITIES.contains(entity.getName());
    }

    @Override
    public void setGroup(ProjectGroup group) {
        // The superclass call runs first so that the group field is set before
        // applyPersistenceOverrides reads it through hasBasePersistence. Each call writes these
        // keys again and replaces any earlier values under them.
        super.setGroup(group);
        applyPersistenceOverrides();
    }

    private void applyPersistenceOverrides() {
        webAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");
        // Replaces the constructor's single web metadata file with three files; the desktop map
        // gets two.
        webAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml cuba-gui-metadata.xml cuba-web-metadata.xml");
        desktopAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");
        desktopAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml cuba-gui-metadata.xml");
        portalAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");

        webAppProperties.put("cuba.viewsConfig", "cuba-views.xml");
        desktopAppProperties.put("cuba.viewsConfig", "cuba-views.xml");
        portalAppProperties.put("cuba.viewsConfig", "cuba-views.xml");

        // Only inside this branch is core's persistenceConfig written, so a value from an earlier
        // call with a base-persistence group stays in core after a later call with a group that
        // lacks one.
        if (ProjectGroupUtils.hasBasePersistence(group)) {
            coreAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
            webAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
            desktopAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
            portalAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
        }
    }

}
