/*
 * Runs the 5.4 migration step once on a project folder built in a temporary directory, then checks
 * the files the step leaves behind. The folder gets an FTS base project on 5.3.0, src folders for
 * three modules, a build.gradle with a gui dependencies block and a web deploy task, and a
 * persistence.xml at version 1.0. The step is built from the folder's project, file processor and
 * event engine, with a console that discards all output. It is then migrated to its own target
 * version with its own options.
 */
package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.appprops.ProjectFolder;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.common.model.base.FtsProject;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The migration step to 5.4 sets the persistence.xml version to 2.0 and, in an FTS project, adds
 * fts-gui to the gui module's dependencies and to the web module's deployed jars.
 */
class Migration54Test {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so files written
     * here never reach another run.
     */
    @TempDir
    Path dir;

    @Test
    void setsThePersistenceVersionAndAddsFtsGui() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "gui", "web");
        // The FTS project wraps a CUBA project, and both carry 5.3.0; the build.gradle expectation
        // at the end relies on this base project being registered.
        folder.project.addOwnBaseProject(new FtsProject(new CubaProject("5.3.0"), "5.3.0"));
        for (String module : new String[]{"core", "gui", "web"}) {
            // The src folders of core, gui and web are created and left empty.
            Files.createDirectories(dir.resolve("modules/" + module + "/src"));
        }
        // The script holds exactly the two blocks the step edits. The expected text at the end
        // differs from it only by one added compile line and one extra appJars entry.
        Path buildGradle = folder.write("build.gradle", "configure(guiModule) {\n"
                + "    dependencies {\n"
                + "        compile(globalModule)\n"
                + "    }\n"
                + "}\n"
                + "configure(webModule) {\n"
                + "    task deploy(dependsOn: assemble, type: CubaDeployment) {\n"
                + "        appJars('cuba-global', 'app-web')\n"
                + "    }\n"
                + "}\n");
        Path persistenceXml = folder.write("modules/global/src/persistence.xml",
                "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\" version=\"1.0\">\n"
                + "<persistence-unit name=\"demo\"/>\n</persistence>\n");
        // A sink console: the stream discards bytes and both print methods do nothing, so the
        // step's messages produce no output.
        Console console = new Console() {
            public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            public void println(String text) { }
            public void printlnHtml(String html) { }
        };
        // Messages gets the folder's config and null for its other three arguments.
        Migration54 step = new Migration54(new Messages(folder.config, null, null, null), folder.project,
                console, folder.fileProc, folder.eventEngine, new AstGenerator());

        // The step's own target version and options are passed back into migrate, which must
        // return true.
        assertTrue(step.migrate(step.getTargetVersion(), step.getOptions()));

        // The file text is passed as the failure message, so the whole file is shown if the
        // version attribute was not rewritten.
        assertTrue(Files.readString(persistenceXml).contains("version=\"2.0\""), Files.readString(persistenceXml));
        // An exact comparison. The new compile line follows the existing one inside dependencies
        // and uses the cubaVersion property, and fts-gui is appended last to appJars. Any other
        // change to the file's text fails the test.
        assertEquals("configure(guiModule) {\n"
                + "    dependencies {\n"
                + "        compile(globalModule)\n"
                + "        compile(\"com.telsaria.fts:fts-gui:$cubaVersion\")\n"
                + "    }\n"
                + "}\n"
                + "configure(webModule) {\n"
                + "    task deploy(dependsOn: assemble, type: CubaDeployment) {\n"
                + "        appJars('cuba-global', 'app-web', 'fts-gui')\n"
                + "    }\n"
                + "}\n", Files.readString(buildGradle));
    }
}
