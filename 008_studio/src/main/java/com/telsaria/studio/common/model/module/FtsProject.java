/*
 * Builds the description of the full-text search add-on. It depends on the given CUBA project,
 * fills the core, web and desktop property maps with the add-on's config file names, and registers
 * core, global and web modules. The desktop and GUI modules and the desktop Spring context are
 * added only when setGroup assigns a project group.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.pm.BaseProjectVersions;

public class FtsProject extends BaseProject implements ProjectMarker {
    public FtsProject(CubaProject cubaProject, String baseAppVersion) {
        dependsOn.add(cubaProject);

        name = "fts";
        artifactGroup = "com.telsaria.fts";

        coreAppProperties.put("cuba.springContextConfig", "fts-spring.xml");
        coreAppProperties.put("cuba.ftsConfig", "cuba-fts.xml");

        webAppProperties.put("cuba.springContextConfig", "fts-web-spring.xml");
        webAppProperties.put("cuba.windowConfig", "fts-web-screens.xml");
        webAppProperties.put("cuba.creditsConfig", "fts-credits.xml");
        webAppProperties.put("cuba.mainMessagePack", "com.telsaria.fts.web");

        desktopAppProperties.put("cuba.mainMessagePack", "com.telsaria.fts.desktop");

        // A null version skips this block. Otherwise metadataConfig is set in all four scopes only
        // when BaseProjectVersions.compare ranks the version after "6.0-SNAPSHOT".
        if (baseAppVersion != null && BaseProjectVersions.compare(baseAppVersion, "6.0-SNAPSHOT") > 0) {
            coreAppProperties.put("cuba.metadataConfig", "fts-metadata.xml");
            webAppProperties.put("cuba.metadataConfig", "fts-metadata.xml");
            portalAppProperties.put("cuba.metadataConfig", "fts-metadata.xml");
            desktopAppProperties.put("cuba.metadataConfig", "fts-metadata.xml");
        }

        // Fully qualified names are needed because this class shares the simple name FtsProject
        // with the class that holds the Core, Global, Desktop and Gui module types.
        modules.add(new com.telsaria.studio.common.model.base.FtsProject.Core(this));
        modules.add(new com.telsaria.studio.common.model.base.FtsProject.Global(this));
        modules.add(new FtsWebModule(this));
    }

    @Override
    public void setGroup(BaseProjectsGroup projectGroup) {
        super.setGroup(projectGroup);

        // Runs after the superclass has stored the group.
        addDesktopConfig();
    }

    private void addDesktopConfig() {
        desktopAppProperties.put("cuba.springContextConfig", "fts-desktop-spring.xml");

        modules.add(new com.telsaria.studio.common.model.base.FtsProject.Desktop(this));
        modules.add(new com.telsaria.studio.common.model.base.FtsProject.Gui(this));
    }
}
