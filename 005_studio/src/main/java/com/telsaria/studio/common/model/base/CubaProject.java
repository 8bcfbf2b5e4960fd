/*
 * Describes the core platform as a required base project that every other base project here
 * depends on. The constructor fills the core, web, desktop and portal app property maps, adds the
 * platform modules and records required and non-model tables. setGroup later overrides or extends
 * some of those properties based on the group's platform version, so the final values depend on
 * both calls. Each nested module subclass adds Gradle dependency lines. Test artifacts use a
 * separate tests artifact on platform 6.0 and later, and a "tests" classifier plus a pinned
 * mocking library before that.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CubaProject extends BaseProject implements ReloadAppProperties {

    public static final String ARTIFACT_GROUP = "com.telsaria.cuba";
    public static final String NAME = "cuba";
    /**
     * Entity names that stay non-system even when the superclass would classify them as
     * system-level.
     */
    private static final List<String> NON_SYSTEM_ENTITIES = Arrays.asList(
                    "sys$FileDescriptor", "sec$UserSubstitution",
                    "sys$Category", "sys$AbstractNotPersistentEntity"
    );

    /**
     * The version only decides whether the RestApi module is added; a null version skips it.
     */
    public CubaProject(String cubaVersion) {
        name = NAME;
        artifactGroup = ARTIFACT_GROUP;
        required = true;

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

        // Two message packs are given in one value, separated by a space.
        desktopAppProperties.put("cuba.mainMessagePack", "com.telsaria.cuba.desktop com.telsaria.cuba.gui");

        desktopAppProperties.put("cuba.creditsConfig", "cuba-credits.xml");

        portalAppProperties.put("cuba.springContextConfig", "cuba-portal-spring.xml");
        portalAppProperties.put("cuba.dispatcherSpringContextConfig", "cuba-portal-dispatcher-spring.xml");
        portalAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml");

        portalAppProperties.put("cuba.mainMessagePack", "com.telsaria.cuba.core");

        modules.add(new Global(this));
        modules.add(new Core(this));
        modules.add(new Client(this));
        modules.add(new Gui(this));
        modules.add(new Web(this));
        modules.add(new Desktop(this));
        modules.add(new Portal(this));
        modules.add(new WebToolkit(this));
        modules.add(new WebThemes(this));

        // compare must be strictly greater than zero, so "6.0-SNAPSHOT" itself gives zero and adds
        // no RestApi module.
        if (cubaVersion != null && BaseProjectVersions.compare(cubaVersion, "6.0-SNAPSHOT") > 0) {
            modules.add(new RestApi(this));
        }

        // sys_db_changelog is both required and non-model.
        requiredTables.add("sys_db_changelog");
        requiredTables.add("sec_user");
        nonModelTables.add("sec_entity_log_attr");
        nonModelTables.add("sys_db_changelog");
        nonModelTables.add("sys_sequence");
    }

    @Override
    public boolean isSystemLevelEntity(BaseEntity entity) {
        // Both checks must hold: "sys$Category" returns false whatever the superclass says, while
        // an unlisted name follows the superclass.
        return super.isSystemLevelEntity(entity) && !NON_SYSTEM_ENTITIES.contains(entity.getName());
    }

    @Override
    public void setGroup(BaseProjectsGroup group) {
        // Runs after the superclass has taken the group, so the version checks below see it.
        super.setGroup(group);
        initGroupDependantProperties();
    }

    private void initGroupDependantProperties() {
        // These puts replace values set in the constructor; the web metadata config, for example,
        // grows from one file to a space-separated list of three.
        webAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");
        webAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml cuba-gui-metadata.xml cuba-web-metadata.xml");

        desktopAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");
        desktopAppProperties.put("cuba.metadataConfig", "cuba-metadata.xml cuba-gui-metadata.xml");

        portalAppProperties.put("cuba.persistenceConfig", "cuba-persistence.xml");

        webAppProperties.put("cuba.viewsConfig", "cuba-views.xml");
        desktopAppProperties.put("cuba.viewsConfig", "cuba-views.xml");
        portalAppProperties.put("cuba.viewsConfig", "cuba-views.xml");

        // From platform 6.3 on, all four tiers, core included, replace their persistence config
        // with base-persistence.xml followed by cuba-persistence.xml. Older groups keep the
        // single-file value set just above, or the constructor's value for core.
        if (BaseProjectVersions.platform_6_3_plus(group)) {
            coreAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
            webAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
            desktopAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
            portalAppProperties.put("cuba.persistenceConfig", "base-persistence.xml cuba-persistence.xml");
        }
    }

    public static class Global extends BaseModule.Global {

        public Global(BaseProject baseProject) {
            super(baseProject, "cuba-global");
        }
    }

    public static class Core extends BaseModule.Core {

        public Core(BaseProject baseProject) {
            super(baseProject, "cuba-core");
        }

        @Override
        public List<String> getDependencies() {
            List<String> strings = super.getDependencies();
            // On 6.0+ the tests come from a separate cuba-core-tests artifact. Before that they
            // come from cuba-core with a "tests" classifier. The shared library and the db scripts
            // zip are added in both cases.
            if (BaseProjectVersions.platform_6_0_plus(baseProject.getGroup())) {
                strings.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-core-tests:$cubaVersion\")");
            } else {
                strings.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-core:$cubaVersion:tests\")");
            }
            strings.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-shared-lib:$cubaVersion\")");
            strings.add("dbscripts(\"" + getGAV() + ":db@zip\")");
            return strings;
        }
    }

    public static class Client extends BaseModule.Client {

        public Client(BaseProject baseProject) {
            super(baseProject, "cuba-client");
        }

        @Override
        public List<String> getDependencies() {
            // Returns an immutable empty list, so callers cannot add lines to it; adding throws
            // UnsupportedOperationException.
            return Collections.emptyList();
        }
    }

    public static class RestApi extends BaseModule.RestApi {

        public RestApi(BaseProject baseProject) {
            super(baseProject, "cuba-rest-api");
        }

        @Override
        public List<String> getDependencies() {
            // Same immutable empty list as Client.
            return Collections.emptyList();
        }
    }

    public static class Gui extends BaseModule.Gui {

        public Gui(BaseProject baseProject) {
            super(baseProject, "cuba-gui");
        }

        @Override
        public List<String> getDependencies() {
            // Follows the same 6.0 split as Core, but uses the client test artifact. Pre-6.0
            // groups also get the pinned jmockit line.
            List<String> dependencies = super.getDependencies();
            if (BaseProjectVersions.platform_6_0_plus(baseProject.getGroup())) {
                dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client-tests:$cubaVersion\")");
            } else {
                dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client:$cubaVersion:tests\")");
                dependencies.add("testCompile('org.jmockit:jmockit:1.15')");
            }
            return dependencies;
        }
    }

    public static class Web extends BaseModule.Web {

        public Web(BaseProject baseProject) {
            super(baseProject, "cuba-web");
        }

        @Override
        public List<String> getDependencies() {
            List<String> strings = super.getDependencies();
            strings.add("webcontent(\"" + getGAV() + ":web@zip\")");
            // The toolkit web zip is added only when the group version is strictly later than
            // "4.0-SNAPSHOT".
            if (BaseProjectVersions.compare(baseProject.getGroup().getVersion(), "4.0-SNAPSHOT") > 0) {
                strings.add("webcontent(\"" + baseProject.getArtifactGroup() + ":cuba-web-toolkit:$cubaVersion:web@zip\")");
            }
            if (BaseProjectVersions.platform_6_0_plus(baseProject.getGroup())) {
                strings.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client-tests:$cubaVersion\")");
            } else {
                strings.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client:$cubaVersion:tests\")");
                strings.add("testCompile('org.jmockit:jmockit:1.15')");
            }
            return strings;
        }

        @Override
        public List<String> getDependencies(Project project) {
            List<String> strings = new ArrayList<>();
            strings.add("compile(\"" + getGAV(project) + "\")");
            strings.add("webcontent(\"" + getGAV(project) + ":web@zip\")");
            if (!isChartsIncluded(project) && !project.isWebToolkit()) {
                strings.add("webcontent(\"" + baseProject.getArtifactGroup() + ":cuba-web-toolkit:$cubaVersion:web@zip\")");
            }
            if (BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup())) {
                strings.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client-tests:$cubaVersion\")");
            } else {
                strings.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client:$cubaVersion:tests\")");
                strings.add("testCompile('org.jmockit:jmockit:1.15')");
            }
            return strings;
        }

        /**
         * Scans only the project's own base projects and matches the name "charts" that
         * ChartsProject assigns; it returns false on an empty list.
         */
        private boolean isChartsIncluded(Project project) {
            for (BaseProject bp : project.getOwnBaseProjects()) {
                if ("charts".equals(bp.getName())) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class Desktop extends BaseModule.Desktop {

        public Desktop(BaseProject baseProject) {
            super(baseProject, "cuba-desktop");
        }

        @Override
        public List<String> getDependencies() {
            // Same 6.0 test-artifact split as Gui.
            List<String> dependencies = super.getDependencies();
            if (BaseProjectVersions.platform_6_0_plus(baseProject.getGroup())) {
                dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client-tests:$cubaVersion\")");
            } else {
                dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client:$cubaVersion:tests\")");
                dependencies.add("testCompile('org.jmockit:jmockit:1.15')");
            }
            return dependencies;
        }
    }

    public static class Portal extends BaseModule.Portal {

        public Portal(BaseProject baseProject) {
            super(baseProject, "cuba-portal");
        }

        @Override
        public List<String> getDependencies() {
            // Same 6.0 test-artifact split as Gui and Desktop.
            List<String> dependencies = super.getDependencies();
            if (BaseProjectVersions.platform_6_0_plus(baseProject.getGroup())) {
                dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client-tests:$cubaVersion\")");
            } else {
                dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client:$cubaVersion:tests\")");
                dependencies.add("testCompile('org.jmockit:jmockit:1.15')");
            }
            return dependencies;
        }
    }

    public static class WebToolkit extends BaseModule.WebToolkit {

        public WebToolkit(BaseProject baseProject) {
            super(baseProject, "cuba-web-toolkit");
        }
    }

    public static class WebThemes extends BaseModule.WebThemes {

        public WebThemes(BaseProject baseProject) {
            super(baseProject, "cuba-web-themes");
        }
    }
}
