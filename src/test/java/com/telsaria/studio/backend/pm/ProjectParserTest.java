/*
 * Writes SETTINGS and BUILD, or variants made with replace, into a temporary folder and runs a
 * ProjectParser from newParser. AllprojectsPropertiesTest also uses newParser. parseSettingsGradle
 * and parseBuildGradle fill an existing Project, while getProjectRepositories and
 * getUnknownRepositories read the buildscript repositories from the folder. The last test writes
 * the shared base-projects version cache under the Studio path and deletes it in finally. That
 * file lies outside the temporary folder.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.plugin.AppExtensionConstructedListenerHolder;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.exceptions.BuildGradleNotFoundException;
import com.telsaria.studio.common.exceptions.CubaRepositoryNotFoundException;
import com.telsaria.studio.common.model.CubaRepository;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.CubaProject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ProjectParser reading the settings.gradle and build.gradle of a project folder.
 */
class ProjectParserTest {

    /**
     * rootProject.name gives the project name, and the modulePrefix variable is interpolated into
     * the module names app-global, app-core and app-web.
     */
    static final String SETTINGS = "rootProject.name = 'sales'\n"
            + "def modulePrefix = 'app'\n"
            + "include(\":${modulePrefix}-global\", \":${modulePrefix}-core\", \":${modulePrefix}-web\")\n"
            + "project(\":${modulePrefix}-global\").projectDir = new File(settingsDir, 'modules/global')\n"
            + "project(\":${modulePrefix}-core\").projectDir = new File(settingsDir, 'modules/core')\n"
            + "project(\":${modulePrefix}-web\").projectDir = new File(settingsDir, 'modules/web')\n";

    /**
     * The buildscript defines cubaVersion, four repositories and the plugin classpath. Two entries
     * are public, and the platform one has a conditional username and a property password. The
     * module variables define global, core and web but no portal, and the cuba block holds the
     * artifact, Tomcat and IDE settings.
     */
    static final String BUILD = "buildscript {\n"
            + "    ext.cubaVersion = '6.9.2'\n"
            + "    repositories {\n"
            + "        maven {\n"
            + "            url 'https://repo.cuba-platform.com/content/groups/work'\n"
            + "            credentials {\n"
            + "                username(rootProject.hasProperty('repoUser') ? rootProject['repoUser'] : 'demo')\n"
            + "                password(rootProject['repoPassword'])\n"
            + "            }\n"
            + "        }\n"
            + "        maven { url 'https://repo.maven.apache.org/maven2/' }\n"
            + "        maven { url 'https://nexus.example.com/repo' }\n"
            + "        mavenLocal()\n"
            + "    }\n"
            + "    dependencies {\n"
            + "        classpath \"com.telsaria.gradle:cuba-plugin:$cubaVersion\"\n"
            + "    }\n"
            + "}\n"
            + "def modulePrefix = 'app'\n"
            + "def globalModule = project(\":${modulePrefix}-global\")\n"
            + "def coreModule = project(\":${modulePrefix}-core\")\n"
            + "def webModule = project(\":${modulePrefix}-web\")\n"
            + "cuba {\n"
            + "    artifact {\n"
            + "        group = 'com.company.sales'\n"
            + "        version = '0.1'\n"
            + "        isSnapshot = true\n"
            + "    }\n"
            + "    tomcat {\n"
            + "        dir = \"$rootDir/deploy/tomcat\"\n"
            + "        port = 8081\n"
            + "    }\n"
            + "    ide {\n"
            + "        copyright = '''Sales Inc.'''\n"
            + "    }\n"
            + "}\n";

    @TempDir
    Path dir;

    /**
     * The BaseProjectsRepo gets a default Config and null collaborators, and the parser's third
     * argument is null too.
     */
    static ProjectParser newParser() {
        BaseProjectsRepo repo = new BaseProjectsRepo(new Config(), null, null, null,
                new AppExtensionConstructedListenerHolder());
        return new ProjectParser(new AstGenerator(), repo, null);
    }

    @Test
    void readsSettingsAndBuildGradle() throws Exception {
        Files.writeString(dir.resolve("settings.gradle"), SETTINGS);
        Files.writeString(dir.resolve("build.gradle"), BUILD);
        Project project = new Project(dir.toString(), "unnamed", null);
        ProjectParser parser = newParser();

        // Only settings.gradle is read here, so the name and module prefix are checked before
        // build.gradle has been parsed.
        parser.parseSettingsGradle(project);
        assertEquals("sales", project.getName());
        assertEquals("app", project.getModulePrefix());

        parser.parseBuildGradle(project);
        assertEquals("com.company.sales", project.getArtifactGroup());
        assertEquals("0.1", project.getArtifactVersion());
        assertTrue(project.isArtifactSnapshot());
        assertEquals("$rootDir/deploy/tomcat", project.getTomcatPath());
        assertEquals("8081", project.getTomcatPort());
        assertEquals("Sales Inc.", project.getCopyright());
        // The script defines core and web modules but no portal module, which gives the three
        // flags.
        assertTrue(project.isCore());
        assertTrue(project.isWebClient());
        assertFalse(project.isPortal());
        assertTrue(project.isMavenLocal());
        // $cubaVersion in the classpath line resolves to the ext value 6.9.2.
        assertEquals("6.9.2", project.getCubaGradlePluginVersion());
    }

    @Test
    void missingScriptsLeaveTheProjectAsItIs() {
        // With neither script present, both parse calls leave the project's name as it was.
        // getProjectRepositories throws BuildGradleNotFoundException, while getUnknownRepositories
        // returns an empty list.
        Project project = new Project(dir.toString(), "kept", null);
        ProjectParser parser = newParser();
        parser.parseSettingsGradle(project);
        parser.parseBuildGradle(project);
        assertEquals("kept", project.getName());
        assertThrows(BuildGradleNotFoundException.class, () -> parser.getProjectRepositories(dir.toFile(), true));
        assertTrue(parser.getUnknownRepositories(dir.toFile()).isEmpty());
    }

    @Test
    void repositoriesSkipPublicOnesAndTakeCredentialsFromLiteralsOrSavedRepository() throws Exception {
        Files.writeString(dir.resolve("build.gradle"), BUILD);
        List<Repository> repositories = new ArrayList<>(newParser().getProjectRepositories(dir.toFile(), true));

        // Of the four repositories, the Maven Central entry and mavenLocal are left out. The
        // platform repository comes first and the other private one second.
        assertEquals(2, repositories.size());
        Repository cuba = repositories.get(0);
        assertTrue(cuba instanceof CubaRepository);
        assertEquals("https://repo.cuba-platform.com/content/groups/work", cuba.getUrl());
        // The username is a ternary whose literal branch, demo, becomes the user.
        assertEquals("demo", cuba.getUser(), "the literal of a conditional is taken");
        assertEquals("<REPO_PASSWORD>", cuba.getPassword(), "a property falls back to the saved repository");
        assertFalse(repositories.get(1) instanceof CubaRepository);
        assertEquals("https://nexus.example.com/repo", repositories.get(1).getUrl());

        // Once the platform repository's URL points to another host, getProjectRepositories with
        // true throws CubaRepositoryNotFoundException. getUnknownRepositories then reports both
        // private repositories.
        Files.writeString(dir.resolve("build.gradle"), BUILD.replace("repo.cuba-platform.com/content/groups/work",
                "other.example.com/repo"));
        File projectDir = dir.toFile();
        assertThrows(CubaRepositoryNotFoundException.class, () -> newParser().getProjectRepositories(projectDir, true));
        assertEquals(2, newParser().getUnknownRepositories(projectDir).size());
    }

    @Test
    void baseProjectsAreTheListedAppComponentsOfTheSavedPlatformGroup() throws Exception {
        // The cache lists one repository with empty credentials and the versions 6.8.5 and 6.1.5,
        // and the group versions asserted below are those two.
        Files.createDirectories(Studio.getBaseProjectsVersionCachePath().getParent());
        Files.writeString(Studio.getBaseProjectsVersionCachePath(), "<base-projects><repository>"
                + "<url>https://repo.cuba-platform.com/content/groups/work</url><auth name=\"\" password=\"\"/>"
                + "<version>6.8.5</version><version>6.1.5</version></repository></base-projects>");
        try {
            Config offline = new Config();
            offline.setOfflineMode(true);
            ProjectParser parser = new ProjectParser(new AstGenerator(), new BaseProjectsRepo(offline, null, null, null,
                    new AppExtensionConstructedListenerHolder()), null);
            Files.writeString(dir.resolve("build.gradle"), BUILD.replace("6.9.2", "6.8.5")
                    + "dependencies {\n    appComponent(\"com.telsaria.cuba:cuba-global:$cubaVersion\")\n}\n");
            Project project = new Project(dir.toString(), "sales", null);
            // The repositories read from the script are set on the project before parseBuildGradle
            // runs.
            project.setRepositories(new ArrayList<>(parser.getProjectRepositories(dir.toFile(), true)));
            parser.parseBuildGradle(project);
            // The appComponent line names cuba-global, so the project's own base projects are just
            // cuba, at the version the script sets.
            assertEquals(List.of("cuba"), names(project.getOwnBaseProjects()));
            CubaProject cuba = project.getCubaProject();
            assertEquals("6.8.5", cuba.getGroup().getVersion());
            assertFalse(project.getModule(com.telsaria.studio.common.model.Module.Global.class).getBaseModules().isEmpty(),
                    "the modules take the base projects' modules");
            parser.parseBuildGradle(project);
            assertSame(cuba, project.getCubaProject(), "an unchanged list keeps the loaded instance");

            Files.writeString(dir.resolve("build.gradle"), BUILD.replace("6.9.2", "6.8.5"));
            parser.parseBuildGradle(project);
            assertTrue(project.getOwnBaseProjects().isEmpty(), "from 6.3 only the listed components are the project's");

            // At 6.1.5, with no appComponent line, cuba still comes back, and the CUBA project's
            // group switches to the 6.1.5 version.
            Files.writeString(dir.resolve("build.gradle"), BUILD.replace("6.9.2", "6.1.5"));
            parser.parseBuildGradle(project);
            assertEquals(List.of("cuba"), names(project.getOwnBaseProjects()), "before 6.3 the group's required projects");
            assertEquals("6.1.5", project.getCubaProject().getGroup().getVersion());
        } finally {
            // The cache file is removed even when an assertion fails, so it does not leak into
            // other tests.
            Files.deleteIfExists(Studio.getBaseProjectsVersionCachePath());
        }
    }

    /**
     * Maps base projects to their names, keeping list order, so lists can be compared as strings.
     */
    static List<String> names(List<BaseProject> baseProjects) {
        return baseProjects.stream().map(BaseProject::getName).collect(Collectors.toList());
    }
}
