/*
 * Declares the base project "fts", which depends on the given core project, sets core, web and
 * desktop properties and registers three modules. Metadata config for all four apps is added only
 * when the platform version compares above 6.0-SNAPSHOT. Desktop spring config and the gui and
 * desktop modules wait until setGroup receives a group passing isPlatformAboveFive3.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.backend.project.VersionUtils;

public class FtsProject extends BaseProject{
    public FtsProject(CubaProject cubaProject, String platformVersion) {
        this.dependsOn.add(cubaProject);

        this.name = "fts";
        this.artifactGroup = "com.telsaria.fts";

        this.coreAppProperties.put("cuba.springContextConfig", "fts-spring.xml");
        this.coreAppProperties.put("cuba.ftsConfig", "cuba-fts.xml");

        this.webAppProperties.put("cuba.springContextConfig", "fts-web-spring.xml");
        this.webAppProperties.put("cuba.windowConfig", "fts-web-screens.xml");
        this.webAppProperties.put("cuba.creditsConfig", "fts-credits.xml");
        this.webAppProperties.put("cuba.mainMessagePack", "com.telsaria.fts.web");

        this.desktopAppProperties.put("cuba.mainMessagePack", "com.telsaria.fts.desktop");

        // A null version skips the metadata config entirely.
        if (platformVersion != null && VersionUtils.compareVersions(platformVersion, "6.0-SNAPSHOT") > 0) {
            this.coreAppProperties.put("cuba.metadataConfig", "fts-metadata.xml");
            this.webAppProperties.put("cuba.metadataConfig", "fts-metadata.xml");
            this.portalAppProperties.put("cuba.metadataConfig", "fts-metadata.xml");
            this.desktopAppProperties.put("cuba.metadataConfig", "fts-metadata.xml");
        }

        this.modules.add(new FtsGlobalModule(this));
        this.modules.add(new FtsCoreModule(this));
        this.modules.add(new FtsWebModule(this));
    }

    @Override
    public void setGroup(ProjectGroup group) {
        super.setGroup(group);

        // The check reads this.group, so it runs after super.setGroup.
        addDesktopComponents();
    }

    private void addDesktopComponents() {
        // Each qualifying call adds a new FtsGuiModule and FtsDesktopModule, so these modules
        // never come from the constructor.
        if(VersionUtils.isPlatformAboveFive3(this.group)) {
            this.desktopAppProperties.put("cuba.springContextConfig", "fts-desktop-spring.xml");
            this.modules.add(new FtsGuiModule(this));
            this.modules.add(new FtsDesktopModule(this));
        }
    }
}
