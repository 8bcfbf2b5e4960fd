/*
 * Describes the full-text search add-on as a base project that depends on the core platform
 * project passed in. The constructor sets spring, fts, screen, credits and message-pack
 * properties. It adds metadata config for all four tiers only when the given version is later than
 * 6.0-SNAPSHOT. It registers Global, Core and Web modules. The desktop spring config and the Gui
 * and Desktop modules appear only once setGroup has run, so a project without a group has three
 * modules.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.List;

public class FtsProject extends BaseProject implements ReloadAppProperties {

    public FtsProject(CubaProject cubaProject, String version) {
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

        // A null version or "6.0-SNAPSHOT" itself leaves the metadata config unset in all four
        // maps.
        if (version != null && BaseProjectVersions.compare(version, "6.0-SNAPSHOT") > 0) {
            coreAppProperties.put("cuba.metadataConfig", "fts-metadata.xml");

            webAppProperties.put("cuba.metadataConfig", "fts-metadata.xml");

            portalAppProperties.put("cuba.metadataConfig", "fts-metadata.xml");

            desktopAppProperties.put("cuba.metadataConfig", "fts-metadata.xml");
        }

        modules.add(new Global(this));
        modules.add(new Core(this));
        modules.add(new Web(this));
    }

    @Override
    public void setGroup(BaseProjectsGroup group) {
        // The superclass takes the group first, then the group-dependent property and modules are
        // added.
        super.setGroup(group);
        initGroupDependantProperties();
    }

    private void initGroupDependantProperties() {
        // Each call to this method adds a Gui and a Desktop module again, without checking for
        // ones already present.
        desktopAppProperties.put("cuba.springContextConfig", "fts-desktop-spring.xml");

        modules.add(new Gui(this));
        modules.add(new Desktop(this));
    }

    public static class Global extends BaseModule.Global {

        public Global(BaseProject baseProject) {
            super(baseProject, "fts-global");
        }
    }

    public static class Core extends BaseModule.Core {

        public Core(BaseProject baseProject) {
            super(baseProject, "fts-core");
        }
    }

    public static class Web extends BaseModule.Web {

        public Web(BaseProject baseProject) {
            super(baseProject, "fts-web");
        }

        @Override
        public List<String> getDependencies(Project project) {
            List<String> strings = new ArrayList<>();
            strings.add("compile(\"" + getGAV(project) + "\")");
            return strings;
        }
    }

    public static class Gui extends BaseModule.Gui {

        public Gui(BaseProject baseProject) {
            super(baseProject, "fts-gui");
        }
    }

    public static class Desktop extends BaseModule.Desktop {

        public Desktop(BaseProject baseProject) {
            super(baseProject, "fts-desktop");
        }
    }
}
