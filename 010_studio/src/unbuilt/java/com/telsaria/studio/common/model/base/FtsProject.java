/*
 * Describes the "fts" base project, which depends on the platform project passed in, together with
 * the app properties and modules it contributes. Metadata config entries for all four apps are set
 * only for platform versions above 6.0-SNAPSHOT. Setting the group adds the desktop spring config
 * and the gui and desktop modules.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.backend.pm.ProjectUtils;

public class FtsProject extends BaseProject implements ProjectExtension {

    public FtsProject(CubaProject cubaProject, String platformVersion) {
        // The platform project is recorded as a dependency; the constructor does not otherwise
        // read it.
        this.dependsOn.add(cubaProject);
        this.name = "fts";
        this.artifactGroup = "com.telsaria.fts";

        coreAppProperties.put("cuba.springContextConfig", "fts-spring.xml");
        coreAppProperties.put("cuba.ftsConfig", "cuba-fts.xml");

        webAppProperties.put("cuba.springContextConfig", "fts-web-spring.xml");
        webAppProperties.put("cuba.windowConfig", "fts-web-screens.xml");
        webAppProperties.put("cuba.creditsConfig", "fts-credits.xml");
        webAppProperties.put("cuba.mainMessagePack", "com.telsaria.fts.web");

        // Desktop gets only its message pack here; its spring config arrives in setGroup.
        desktopAppProperties.put("cuba.mainMessagePack", "com.telsaria.fts.desktop");

        // A null version skips this block without calling compareVersions; an equal version skips
        // it too.
        if (platformVersion != null && ProjectUtils.compareVersions(platformVersion, "6.0-SNAPSHOT") > 0) {
            coreAppProperties.put("cuba.metadataConfig", "fts-metadata.xml");
            webAppProperties.put("cuba.metadataConfig", "fts-metadata.xml");
            portalAppProperties.put("cuba.metadataConfig", "fts-metadata.xml");
            desktopAppProperties.put("cuba.metadataConfig", "fts-metadata.xml");
        }

        // Before setGroup, the module list holds only global, core and web.
        modules.add(new FtsGlobalModule(this));
        modules.add(new FtsCoreModule(this));
        modules.add(new FtsWebModule(this));
    }

    @Override
    public void setGroup(ProjectGroup group) {
        super.setGroup(group);
        applyFtsGroupConfig();
    }

    /**
     * The gui and desktop modules, and the desktop spring config, appear only after a group is
     * set.
     */
    private void applyFtsGroupConfig() {
        desktopAppProperties.put("cuba.springContextConfig", "fts-desktop-spring.xml");

        modules.add(new FtsGuiModule(this));
        modules.add(new FtsDesktopModule(this));
    }
}
