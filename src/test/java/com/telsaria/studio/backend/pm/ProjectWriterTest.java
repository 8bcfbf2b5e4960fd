/*
 * Drives ProjectWriter against real settings.gradle and build.gradle files in a temp folder, and
 * against scripts held in StringBuilders. The event-driven tests follow one order. They start the
 * writer on an EventEngine and build a ProjectChangeEvent or ModuleChangeEvent before changing the
 * model. Then they post it with postIfChanged and read the rewritten files. The test instance
 * registers itself on the engine, collects every ExceptionEvent, and expects none. Other tests of
 * the package reuse the static helpers newProject and newWriter. Further cases cover the Cuba 6
 * configuration-parameter writer, repository source generation and DataStoreManager's cleanup of
 * JDBC drivers.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.ModuleChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.MavenDependency;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ProjectWriter editing settings.gradle and build.gradle when the project model changes.
 */
class ProjectWriterTest {

    static final String BUILD = "buildscript {\n"
            + "    repositories {\n"
            + "        maven { url 'https://repo.cuba-platform.com/content/groups/work' }\n"
            + "        mavenLocal()\n"
            + "    }\n"
            + "}\n"
            + "cuba {\n"
            + "    artifact {\n"
            + "        group = 'com.company.sales'\n"
            + "        version = '0.1'\n"
            + "    }\n"
            + "    ide {\n"
            + "        copyright = '''Sales Inc.'''\n"
            + "    }\n"
            + "}\n";

    /**
     * Settings with module prefix app and two modules; the last line has no trailing newline,
     * which the settings round trip allows for by trimming.
     */
    static final String SETTINGS = "rootProject.name = 'sales'\n"
            + "def modulePrefix = 'app'\n"
            + "include(\":${modulePrefix}-global\", \":${modulePrefix}-core\")\n"
            + "project(\":${modulePrefix}-global\").projectDir = new File(settingsDir, 'modules/global')\n"
            + "project(\":${modulePrefix}-core\").projectDir = new File(settingsDir, 'modules/core')";

    @TempDir
    Path dir;

    /**
     * Filled by onException; each test gets an empty list because JUnit creates a new instance for
     * every test method.
     */
    private final List<Throwable> errors = new ArrayList<>();

    /** A project whose app lock runs posts in place, as the studio's lock does for its own thread. */
    static Project newProject(Path dir, String platformVersion) {
        // execute(Runnable) runs the task on the calling thread, so work handed to the lock is
        // finished when the call returns; the Callable form throws, and the bean lookups return
        // null.
        AppLock inline = new AppLock() {
            public void execute(Runnable runnable) { runnable.run(); }
            public <T> T execute(Callable<T> callable) { throw new UnsupportedOperationException(); }
            public <T> T getBean(Class<T> type) { return null; }
            public <T> T getBeanOrNull(Class<T> type) { return null; }
        };
        Project project = new Project(dir.toString(), "sales", inline);
        // Both version arguments take the same string, and the tests choose behaviour through it,
        // for example 6.2.5 against 6.9.2.
        project.setBaseProjectsGroup(new BaseProjectsGroup("cuba", platformVersion, platformVersion,
                Collections.emptyList(), Collections.emptyList(), Paths.get("templates")));
        project.setModulePrefix("app");
        return project;
    }

    static ProjectWriter newWriter(Project project, EventEngine eventEngine) {
        FileProc fileProc = new FileProc(RegisteredProjectsLoaderTest.NO_BEANS, new Config());
        // Only the project, event engine, AST generator and file processor are supplied, and every
        // other collaborator is null, so a test only works on code paths that avoid them.
        return new ProjectWriter(project, eventEngine, new AstGenerator(), null, fileProc, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    @Subscribe
    public void onException(ExceptionEvent event) {
        errors.add(event.getThrowable());
    }

    @Test
    void projectChangeIsWrittenIntoTheBuildScripts() throws Exception {
        Files.writeString(dir.resolve("build.gradle"), BUILD);
        Files.writeString(dir.resolve("settings.gradle"), SETTINGS);
        Project project = newProject(dir, "6.9.2");
        project.setCopyright("Sales Inc.");
        project.setMavenLocal(true);
        EventEngine eventEngine = new EventEngine(project);
        // Registration comes before start, so errors from the very first handling are collected
        // too.
        eventEngine.register(this);
        newWriter(project, eventEngine).start();

        // Built before the setters run, so the event holds the old values that postIfChanged
        // compares against.
        ProjectChangeEvent event = new ProjectChangeEvent(project, this);
        project.setName("shop");
        project.setArtifactGroup("com.acme.shop");
        project.setClassComment("Generated");
        project.setCopyright("");
        project.setMavenLocal(false);
        event.postIfChanged(eventEngine);

        assertEquals(Collections.emptyList(), errors);
        String build = Files.readString(dir.resolve("build.gradle"));
        // The changed group is written in double quotes, while the untouched version keeps its
        // single quotes.
        assertTrue(build.contains("group = \"com.acme.shop\""), build);
        assertTrue(build.contains("version = '0.1'"), build);
        assertTrue(build.contains("ide {\n        classComment = '''Generated'''\n    }"), build);
        assertFalse(build.contains("copyright"), build);
        // The maven line is followed directly by the closing braces, so mavenLocal() went out
        // together with its line.
        assertTrue(build.contains("/groups/work' }\n    }\n}"), build);
        assertTrue(Files.readString(dir.resolve("settings.gradle")).startsWith("rootProject.name = 'shop'\n"));
    }

    @Test
    void webThemesBeforePlatform63StayOutOfBothScripts() throws Exception {
        Files.writeString(dir.resolve("build.gradle"), "def globalModule = project(':app-global')\n" + BUILD);
        Files.writeString(dir.resolve("settings.gradle"), SETTINGS);
        Project project = newProject(dir, "6.2.5");
        project.setCopyright("Sales Inc.");
        EventEngine eventEngine = new EventEngine(project);
        eventEngine.register(this);
        newWriter(project, eventEngine).start();

        ProjectChangeEvent event = new ProjectChangeEvent(project, this);
        project.setWebThemes(true);
        project.setCopyright("Shop Inc.");
        event.postIfChanged(eventEngine);

        assertEquals(Collections.emptyList(), errors);
        String build = Files.readString(dir.resolve("build.gradle"));
        assertTrue(build.contains("copyright = '''Shop Inc.'''"), build);
        assertFalse(build.contains("web-themes"), build);
        assertFalse(Files.readString(dir.resolve("settings.gradle")).contains("web-themes"));
    }

    @Test
    void configurationParamsSkipDefaultsRemoveBlanksAndCreateMissingGroups() {
        // This writer works on text alone and needs only the AST generator.
        ProjectWriter.ConfigurationParamsWriterCuba6 writer = new ProjectWriter.ConfigurationParamsWriterCuba6(new AstGenerator());
        StringBuilder contents = new StringBuilder(BUILD);
        // 8080 is the default port, so writing it into a script without a tomcat block changes
        // nothing.
        writer.updateTomcatPort(contents, "8080");
        assertEquals(BUILD, contents.toString(), "the default port is not written");

        // A port that is not the default creates the missing tomcat group inside the cuba block,
        // holding one port entry.
        writer.updateTomcatPort(contents, "8081");
        assertTrue(contents.toString().contains("    tomcat {\n        port = 8081\n    }"), contents.toString());
        // Going back to the default removes the port entry, and because it was the group's only
        // entry, the tomcat group goes too.
        writer.updateTomcatPort(contents, "8080");
        assertFalse(contents.toString().contains("tomcat"), "the group goes with its last entry");

        // A blank version removes the version entry but keeps the artifact block and its group
        // line.
        writer.updateArtifactVersion(contents, "");
        assertFalse(contents.toString().contains("version"), contents.toString());
        assertTrue(contents.toString().contains("artifact {\n        group = 'com.company.sales'"), contents.toString());
    }

    @Test
    void aDependencyAddedToAnEmptyDependenciesBlockGoesInsideIt() throws Exception {
        // The dependencies block is empty with both braces on one line, so the insert has to land
        // between them.
        Files.writeString(dir.resolve("build.gradle"), "configure(globalModule) {\n    dependencies {}\n}\n");
        Project project = newProject(dir, "6.9.2");
        Module global = new Module.Global(project);
        project.getModules().add(global);
        EventEngine eventEngine = new EventEngine(project);
        eventEngine.register(this);
        newWriter(project, eventEngine).start();

        ModuleChangeEvent event = new ModuleChangeEvent(global, this);
        // Replacing the module's dependency set is the change the event reports, and the compile
        // scope becomes the call name in the script.
        global.setMavenDependencies(new LinkedHashSet<>(List.of(new MavenDependency("compile", "com.acme:lib:1.0"))));
        event.postIfChanged(eventEngine);

        assertEquals(Collections.emptyList(), errors);
        // The dependency is placed after the opening brace, and the block's closing brace follows
        // it on the same line.
        assertEquals("configure(globalModule) {\n    dependencies {\n        compile('com.acme:lib:1.0')}\n}\n",
                Files.readString(dir.resolve("build.gradle")));
    }

    @Test
    void moduleAddedToSettingsGradleCanBeRemovedAgain() {
        ProjectWriter writer = newWriter(newProject(dir, "6.9.2"), null);
        StringBuilder source = new StringBuilder(SETTINGS);
        // true adds the module and false removes it; adding appends the name to the include call
        // and puts a projectDir line at the end that maps web-themes to modules/web/themes.
        writer.addModuleToSettingsGradle(source, "web-themes", true);
        assertTrue(source.toString().contains("\":${modulePrefix}-core\", \":${modulePrefix}-web-themes\")"), source.toString());
        assertTrue(source.toString().endsWith(
                "\nproject(\":${modulePrefix}-web-themes\").projectDir = new File(settingsDir, 'modules/web/themes')"));

        writer.addModuleToSettingsGradle(source, "web-themes", false);
        // trim allows for whitespace left at the end after the removal.
        assertEquals(SETTINGS, source.toString().trim());
    }

    @Test
    void anApostropheInARepositoryPasswordStaysInsideItsString() {
        // The apostrophe in the password has to be escaped with a backslash so that the
        // single-quoted Groovy string does not end early.
        String source = ProjectWriter.generateAdditionalRepositorySource(new Repository("https://repo.example.com", "ann", "it's"));
        assertTrue(source.contains("password('it\\'s')"), source);
    }

    @Test
    void theMainDatabaseDriverStaysInTheCoreModule() {
        // This constructor sets HSQL as the database type, so only the HSQL driver belongs to the
        // main database.
        Project project = new Project(dir.toString(), "sales", "sales", DbType.HSQL, List.of("global", "core"), null);
        project.setBaseProjectsGroup(new BaseProjectsGroup("cuba", "6.9.2", "6.9.2",
                Collections.emptyList(), Collections.emptyList(), Paths.get("templates")));
        StringBuilder build = new StringBuilder("configure(coreModule) {\n"
                + "    dependencies {\n"
                + "        compile(globalModule)\n"
                + "        jdbc('org.hsqldb:hsqldb:2.2.9')\n"
                + "        jdbc('org.postgresql:postgresql:9.4.1212')\n"
                + "    }\n"
                + "}\n");
        // updateBuildGradle rewrites the core module's jdbc dependencies in the builder in place.
        new DataStoreManager(project, null, null, new AstGenerator(), new CustomDbLoader(project, null, null, null,
                null, null, new EventEngine(project), null, null, null, null, null)).updateBuildGradle(build);

        // The HSQL driver stays, and the PostgreSQL driver, which does not match the main database
        // type, is removed.
        assertTrue(build.toString().contains("jdbc('org.hsqldb:hsqldb:2.2.9')"), build.toString());
        assertFalse(build.toString().contains("postgresql"), build.toString());
    }
}
