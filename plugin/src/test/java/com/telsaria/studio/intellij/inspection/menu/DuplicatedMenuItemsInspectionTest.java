/*
 * Checks the duplicate-menu-item inspection through the host over a temporary folder that is laid
 * out as one IDE module. The module files are written before the menu, and the host then inspects
 * only the menu file; the complete, unfiltered problem list is compared.
 */
package com.telsaria.studio.intellij.inspection.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The menu inspection that plugin.xml declares, run by the host over a menu file of a project folder:
 * two items of the file with one identifier are both reported, the other items are not.
 */
@Tag("ide")
class DuplicatedMenuItemsInspectionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Releases what the test's host registered under the root.
        Disposer.dispose(root);
    }

    /**
     * Parents are created first, so nested paths such as com/demo need no setup; the text is
     * written as UTF-8.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reportsTheMenuItemsThatShareAnIdentifier() throws Exception {
        // one IDE module, the web module, whose content root (the project folder) holds the menu file
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-web.iml\" />\n"
                + "    </modules>\n  </component>\n</project>\n");
        // The content URL climbs two folders up from .idea/modules, which makes the project folder
        // itself the content root.
        write(".idea/modules/app-web.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n    <content url=\"file://$MODULE_DIR$/../..\" />\n"
                + "  </component>\n</module>\n");
        // The first and third items share demo_Customer.browse; the middle item's id is unique and
        // must not appear in the result.
        write("com/demo/web-menu.xml", "<menu-config xmlns=\"http://www.telsaria.com/schema/cuba/gui/menu-config.xsd\">\n"
                + "    <menu id=\"application-demo\">\n"
                + "        <item screen=\"demo_Customer.browse\" id=\"demo_Customer.browse\"/>\n"
                + "        <item screen=\"demo_Order.browse\" id=\"demo_Order.browse\"/>\n"
                + "        <item screen=\"demo_Customer.browse\" id=\"demo_Customer.browse\"/>\n"
                + "    </menu>\n</menu-config>\n");

        // The path is relative to the project folder, as it is in the reported lines.
        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/web-menu.xml");

        // Both copies are expected, on the menu's third and fifth lines, so the first occurrence
        // is flagged as well, not just the later one.
        assertEquals(List.of("com/demo/web-menu.xml:3: DuplicatedMenuItems: Menu already contains menu item demo_Customer.browse",
                "com/demo/web-menu.xml:5: DuplicatedMenuItems: Menu already contains menu item demo_Customer.browse"), problems);
    }
}
