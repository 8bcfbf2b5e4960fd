/*
 * Checks the 6.1 migration against a project laid out in a temporary folder, with no UI session
 * involved. Each test builds a small project through ProjectFolder (module list, build.gradle, the
 * web module's web.xml entry and its app properties), runs migrate("6.1") and then reads the
 * written files back. The first test follows the dispatcher context property from the properties
 * file to the module path it resolves to, and then into the generated XML. The second test adds a
 * full-text-search base project and checks where its metadata file lands in cuba.metadataConfig.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.appprops.ProjectFolder;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.model.CubaRepository;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.common.model.base.FtsProject;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Migration to 6.1 names web-dispatcher-spring.xml in the web module's cuba.dispatcherSpringContextConfig
 * and writes it from its template (pm/newProjectByVersion/6.1), scanning the REST API it adds to the web jars.
 */
class Migrator_6_1Test {

    @TempDir
    Path dir;

    /** The migrator on the folder's project, with a silent console. */
    private static Migrator_6_1 migrator(ProjectFolder folder) {
        // The anonymous Console overrides its three output methods so that migration messages are
        // dropped instead of reaching the test output.
        Console console = new Console() {
            public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            public void println(String text) { }
            public void printlnHtml(String html) { }
        };
        // Three constructor arguments are null. The template engine shares the folder's file
        // processor, so generated files land in the temporary folder that the assertions read.
        return new Migrator_6_1(null, console, folder.project, folder.fileProc, new AstGenerator(),
                new TemplateEngine(folder.fileProc, null), null, folder.web, folder.desktop, folder.core);
    }

    @Test
    void writesTheWebDispatcherContextItNames() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "web");
        // The repository takes empty strings as its second and third arguments. It is registered
        // on the project before the migrator is built.
        folder.project.getRepositories().add(new CubaRepository("https://repo.example.com/content/groups/work", "", ""));
        // The build script holds only an empty configure(webModule) block.
        folder.write("build.gradle", "configure(webModule) {\n}\n");
        // The web module's web.xml names the classpath properties file that is written next. That
        // is how the migrator reaches web-app.properties.
        folder.webXml("web", "classpath:com/demo/web-app.properties");
        Path appProperties = folder.write("modules/web/src/com/demo/web-app.properties",
                "cuba.springContextConfig = +com/demo/web-spring.xml\n");
        Migrator_6_1 migrator = migrator(folder);

        // The options map is empty, and migrate reports success by returning true.
        assertTrue(migrator.migrate("6.1", Map.of()));

        // The second argument prints the whole properties file when the assertion fails.
        assertTrue(Files.readString(appProperties).contains("cuba.dispatcherSpringContextConfig = web-dispatcher-spring.xml"),
                Files.readString(appProperties));
        // The property holds a bare file name, so it resolves against the web module's src root,
        // giving modules/web/src/web-dispatcher-spring.xml.
        Path dispatcher = dir.resolve("modules/web/src/web-dispatcher-spring.xml");
        assertEquals(dispatcher, folder.project.getModule(Module.Web.class)
                .getReferencePath(folder.web.getProperty("cuba.dispatcherSpringContextConfig")));
        assertTrue(Files.readString(dispatcher).contains("<context:component-scan base-package=\"com.telsaria.cuba.restapi\"/>"),
                Files.readString(dispatcher));
    }

    @Test
    void putsFtsMetadataBeforeTheProjectsOwnMetadata() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "web");
        folder.project.getRepositories().add(new CubaRepository("https://repo.example.com/content/groups/work", "", ""));
        // The base project is an FtsProject at 6.0.0 built on a 6.0.0 platform project, which
        // makes the migration aware of its metadata file.
        folder.project.addOwnBaseProject(new FtsProject(new CubaProject("6.0.0"), "6.0.0"));
        folder.write("build.gradle", "configure(webModule) {\n}\n");
        folder.write("modules/global/src/com/demo/metadata.xml", "<metadata/>\n");
        folder.webXml("web", "classpath:com/demo/web-app.properties");
        Path appProperties = folder.write("modules/web/src/com/demo/web-app.properties",
                "cuba.metadataConfig = com/demo/metadata.xml\n");
        Migrator_6_1 migrator = migrator(folder);

        assertTrue(migrator.migrate("6.1", Map.of()));

        // The existing value com/demo/metadata.xml is kept and fts-metadata.xml is put in front of
        // it, separated by one space.
        assertTrue(Files.readString(appProperties).contains("cuba.metadataConfig = fts-metadata.xml com/demo/metadata.xml"),
                Files.readString(appProperties));
    }
}
