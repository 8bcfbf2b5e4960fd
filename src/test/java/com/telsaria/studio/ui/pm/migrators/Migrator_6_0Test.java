/*
 * Builds a minimal project in the temp folder with ProjectFolder, runs Migrator_6_0.migrate("6.0",
 * Map.of()) and checks the one file the migration should change. Each test repeats the same setup:
 * a build.gradle, src folders for the modules, a Console that discards all output, and a migrator
 * built from the folder's project, event engine, file processor and module objects, with null for
 * the other collaborators. The first test covers screen descriptors, the second the tests
 * classifier of a platform dependency, and the third an emptied allprojects block.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.telsaria.studio.backend.appprops.ProjectFolder;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.StudioXml;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Migration to 6.0 renames iframe to frame in the screen descriptors whose namespace is the window
 * schema the studio writes for the project's platform version.
 */
class Migrator_6_0Test {

    @TempDir
    Path dir;

    @Test
    void renamesIframeInDescriptorsOfTheStudiosWindowSchema() throws Exception {
        // The folder is set up with four modules: global, core, gui and web.
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "gui", "web");
        folder.write("build.gradle", "configure(globalModule) {\n}\n");
        // The web src folder is not created here; the screen file below is written under it.
        for (String module : new String[]{"global", "core", "gui"}) {
            Files.createDirectories(dir.resolve("modules/" + module + "/src"));
        }
        // The descriptor uses the window namespace the studio writes for platform 5.5, the case
        // the rename applies to.
        String xmlns = StudioXml.getCubaNamespace("5.5", "window");
        // The screen has one iframe with id and screen attributes inside its layout.
        Path screen = folder.write("modules/web/src/com/demo/web/customer-browse.xml",
                "<window xmlns=\"" + xmlns + "\">\n<layout>\n<iframe id=\"f\" screen=\"s\"/>\n</layout>\n</window>\n");

        // A Console that swallows everything, so the migration's messages go nowhere.
        Console console = new Console() {
            public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            public void println(String text) { }
            public void printlnHtml(String html) { }
        };
        Migrator_6_0 migrator = new Migrator_6_0(null, console, folder.project, null, folder.eventEngine,
                new AstGenerator(), folder.fileProc, new SpringVersionMigrator(folder.project, folder.fileProc,
                folder.web, folder.desktop, folder.core, null));

        // migrate must report success, and the file must match exactly: only iframe becomes frame,
        // with attributes, namespace and line breaks kept.
        assertTrue(migrator.migrate("6.0", Map.of()));
        assertEquals("<window xmlns=\"" + xmlns + "\">\n<layout>\n<frame id=\"f\" screen=\"s\"/>\n</layout>\n</window>\n",
                Files.readString(screen));
    }

    @Test
    void movesTheTestsClassifierOfThePlatformDependencyTheStudioWrote() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "gui", "web");
        // The core module's test dependency carries the tests classifier as a fourth coordinate,
        // in the form the migration looks for.
        folder.write("build.gradle", "configure(coreModule) {\n    dependencies {\n"
                + "        testCompile(\"com.telsaria.cuba:cuba-core:$cubaVersion:tests\")\n    }\n}\n");
        for (String module : new String[]{"global", "core", "gui", "web"}) {
            Files.createDirectories(dir.resolve("modules/" + module + "/src"));
        }
        Console console = new Console() {
            public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            public void println(String text) { }
            public void printlnHtml(String html) { }
        };
        Migrator_6_0 migrator = new Migrator_6_0(null, console, folder.project, null, folder.eventEngine,
                new AstGenerator(), folder.fileProc, new SpringVersionMigrator(folder.project, folder.fileProc,
                folder.web, folder.desktop, folder.core, null));

        assertTrue(migrator.migrate("6.0", Map.of()));
        // The classifier moves into the artifact name: cuba-core:$cubaVersion:tests becomes
        // cuba-core-tests:$cubaVersion.
        assertTrue(Files.readString(dir.resolve("build.gradle"))
                .contains("testCompile(\"com.telsaria.cuba:cuba-core-tests:$cubaVersion\")"));
    }

    @Test
    void removesTheEmptiedAllprojectsBlockAtTheEndOfTheScript() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "gui", "web");
        // The allprojects block holding only ext.artifactVersion comes last in the script, after
        // the configure block.
        Path buildGradle = folder.write("build.gradle", "configure(globalModule) {\n}\n"
                + "allprojects {\n    ext.artifactVersion = '1.0'\n}\n");
        for (String module : new String[]{"global", "core", "gui", "web"}) {
            Files.createDirectories(dir.resolve("modules/" + module + "/src"));
        }
        Console console = new Console() {
            public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            public void println(String text) { }
            public void printlnHtml(String html) { }
        };
        Migrator_6_0 migrator = new Migrator_6_0(null, console, folder.project, null, folder.eventEngine,
                new AstGenerator(), folder.fileProc, new SpringVersionMigrator(folder.project, folder.fileProc,
                folder.web, folder.desktop, folder.core, null));

        assertTrue(migrator.migrate("6.0", Map.of()));
        // No allprojects text may remain anywhere; the failure message shows the whole script.
        assertFalse(Files.readString(buildGradle).contains("allprojects"), Files.readString(buildGradle));
    }
}
