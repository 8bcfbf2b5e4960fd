package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.appprops.ProjectFolder;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioXml;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The migration steps to 5.5 and 5.6 point the platform schema namespaces of the screen descriptors
 * at the new version: 5.5 writes its version segment, 5.6 the namespace without one.
 */
class MigrationTo55Test {

    @TempDir
    Path dir;

    @Test
    void pointsTheDescriptorsSchemaAtTheNewPlatformVersion() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "gui", "web");
        for (String module : new String[]{"global", "core", "gui"}) {
            Files.createDirectories(dir.resolve("modules/" + module + "/src"));
        }
        Path screen = folder.write("modules/web/src/com/demo/web/customer-browse.xml",
                "<window xmlns=\"" + StudioXml.getCubaNamespace("5.4", "window") + "\">\n<layout/>\n</window>\n");
        Messages messages = new Messages(folder.config, null, null, null);
        Console console = new Console() {
            public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            public void println(String text) { }
            public void printlnHtml(String html) { }
        };

        MigrationTo55 to55 = new MigrationTo55(messages, folder.project, console, folder.fileProc);
        assertTrue(to55.migrate("5.5", to55.getOptions()));
        assertEquals("<window xmlns=\"" + StudioXml.getCubaNamespace("5.5", "window") + "\">\n<layout/>\n</window>\n",
                Files.readString(screen));

        MigrationTo56 to56 = new MigrationTo56(messages, folder.project, console, folder.fileProc);
        assertTrue(to56.migrate("5.6", to56.getOptions()));
        assertEquals("<window xmlns=\"" + StudioXml.getCubaNamespace("5.6", "window") + "\">\n<layout/>\n</window>\n",
                Files.readString(screen));
    }
}
