/*
 * Runs three migration steps in turn on one screen descriptor whose window namespace starts at the
 * 5.2 version. After each step it compares the whole file with the namespace StudioXml gives for
 * that step's target version. The steps share the messages, console, file processor and project,
 * so each step reads the file the previous one wrote.
 */
package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.appprops.ProjectFolder;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.ui.pm.migrators.Migrator;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The migration steps to 5.3, 5.5 and 5.6 point the platform schema namespaces of the screen
 * descriptors at their version: 5.3 and 5.5 write their version segment, 5.6 the namespace without one.
 */
class MigrationTo55Test {

    @TempDir
    Path dir;

    @Test
    void pointsTheDescriptorsSchemaAtTheNewPlatformVersion() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "gui", "web");
        // Web is left out of this loop; the descriptor written below is the only content under
        // modules/web/src.
        for (String module : new String[]{"global", "core", "gui"}) {
            Files.createDirectories(dir.resolve("modules/" + module + "/src"));
        }
        // A minimal build script whose web block is present but has no content.
        folder.write("build.gradle", "configure(webModule) {\n}\n");
        Path screen = folder.write("modules/web/src/com/demo/web/customer-browse.xml",
                "<window xmlns=\"" + StudioXml.getCubaNamespace("5.2", "window") + "\">\n<layout/>\n</window>\n");
        Messages messages = new Messages(folder.config, null, null, null);
        Console console = new Console() {
            public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            public void println(String text) { }
            public void printlnHtml(String html) { }
        };

        // the steps in the order the migration processor runs them for a 5.2 project moved to 5.6
        for (Migrator step : List.of(new Migration53(messages, console, folder.fileProc, folder.project),
                new MigrationTo55(messages, folder.project, console, folder.fileProc),
                new MigrationTo56(messages, folder.project, console, folder.fileProc))) {
            // The step's toString is the failure message, naming which step returned false.
            assertTrue(step.migrate(step.getTargetVersion(), step.getOptions()), step.toString());
            // For example, after MigrationTo55 the expected text is the same window element with
            // getCubaNamespace of that step's target version. The full text is compared, so only
            // the namespace may differ.
            assertEquals("<window xmlns=\"" + StudioXml.getCubaNamespace(step.getTargetVersion(), "window")
                    + "\">\n<layout/>\n</window>\n", Files.readString(screen));
        }
    }
}
