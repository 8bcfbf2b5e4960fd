/*
 * Builds a project folder that holds IDE module files, one menu file and one screen file, and
 * opens it through PluginHost. It then passes a processor to MenuSearch that records each element
 * it is handed as "type:id", and compares the recorded list with the expected order. Every test
 * gets its own temporary folder and its own disposable root, and tearDown disposes that root.
 */
package com.telsaria.studio.intellij.indexing.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.search.GlobalSearchScope;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's project service MenuSearch (MenuSearchImpl, declared in plugin.xml) walks the menu
 * items of the project's menu files, which it finds through the file-based index MenuIndex that
 * plugin.xml declares.
 */
@Tag("ide")
class MenuSearchTest {
    @TempDir
    Path projectDir;

    /**
     * Parent disposable handed to PluginHost; disposing it after each test releases whatever was
     * registered under it, so no test's project lives on into the next.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Writes UTF-8 text to a path relative to the project folder, creating missing parent
     * directories first; an existing file is overwritten.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void walksTheItemsOfTheIndexedMenuFiles() throws Exception {
        // one IDE module, the web module, whose content root (the project folder, the host's source root)
        // holds its menu file and another XML file
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-web.iml\" />\n"
                + "    </modules>\n  </component>\n</project>\n");
        // The content url $MODULE_DIR$/../.. climbs from .idea/modules back up to the project
        // folder, so the module's content root covers com/demo and both XML files in it.
        write(".idea/modules/app-web.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n    <content url=\"file://$MODULE_DIR$/../..\" />\n"
                + "  </component>\n</module>\n");
        // An item with a screen is expected as ITEM, and the item with id "-" is expected as
        // SEPARATOR; the enclosing menu element is reported as MENU.
        write("com/demo/web-menu.xml", "<menu-config xmlns=\"http://www.telsaria.com/schema/cuba/gui/menu-config.xsd\">\n"
                + "    <menu id=\"application-demo\">\n"
                + "        <item screen=\"demo_Customer.browse\" id=\"demo_Customer.browse\"/>\n"
                + "        <item id=\"-\"/>\n"
                + "        <item screen=\"demo_Order.browse\" id=\"demo_Order.browse\"/>\n"
                + "    </menu>\n</menu-config>\n");
        // An XML file that is not a menu file; none of its ids appear in the expected list, so it
        // must not contribute any items.
        write("com/demo/web-screens.xml", "<screen-config>\n    <screen id=\"demo_Customer.browse\"/>\n</screen-config>\n");
        Project project = new PluginHost(projectDir, root).getProject();

        List<String> items = new ArrayList<>();
        // The processor returns true each time, which by IntelliJ's Processor convention lets the
        // walk continue through every item.
        MenuSearch.getInstance(project).processMenuItems(GlobalSearchScope.allScope(project), item -> {
            items.add(item.type + ":" + item.id);
            return true;
        });

        // The menu comes before its children, and the children keep their document order,
        // separator included.
        assertEquals(List.of("MENU:application-demo", "ITEM:demo_Customer.browse", "SEPARATOR:-",
                "ITEM:demo_Order.browse"), items);
    }
}
