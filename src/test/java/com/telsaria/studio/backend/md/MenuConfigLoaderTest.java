/*
 * Sets up global, gui and web modules, with the web module's web.xml naming a web-app.properties.
 * Its cuba.menuConfig lists two files separated by a space: none.xml, which is never written, and
 * web-menu.xml. After load, the menu config must point at the existing file. A ScreenRemoveEvent
 * for the customer browse screen must then change both the file on disk and the tree in memory.
 * Loading for the gui module is refused.
 */
package com.telsaria.studio.backend.md;

import com.telsaria.studio.backend.appprops.ProjectFolder;
import com.telsaria.studio.common.events.ScreenRemoveEvent;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The web menu as the studio loads it (the file cuba.menuConfig names) and keeps it in step with
 * the screens (a removed screen leaves the menu file).
 */
class MenuConfigLoaderTest {

    @TempDir
    Path dir;

    @Test
    void menuNamedByAppPropertiesLoadsAndLosesARemovedScreen() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "gui", "web");
        folder.webXml("web", "classpath:com/demo/web-app.properties");
        // none.xml comes first in the list but has no file, so the loader has to go on to the
        // second entry.
        folder.write("modules/web/src/com/demo/web-app.properties", "cuba.menuConfig = com/demo/none.xml com/demo/web-menu.xml\n");
        Path file = folder.write("modules/web/src/com/demo/web-menu.xml", "<menu-config><menu id=\"application\">"
                + "<item screen=\"demo$Customer.browse\"/><item screen=\"demo$Order.browse\"/></menu></menu-config>");
        MenuConfigLoader loader = new MenuConfigLoader(folder.project, folder.eventEngine, folder.web, folder.desktop,
                folder.fileProc, null, new MenuXmlParser(folder.project));
        Module web = folder.project.getModule(Module.Web.class);

        loader.load(web);

        MenuConfig config = web.getMenuConfig();
        assertEquals(file.toRealPath(), config.getRealPath(), "the listed file that is missing is skipped");
        // The root's first submenu is the application menu, and it holds the two screen items.
        assertEquals(2, config.getRoot().getSubmenus().get(0).getSubmenus().size());

        Screen customers = new Screen();
        customers.setId("demo$Customer.browse");
        // The removed screen belongs to the gui module while the menu lives in web, and the web
        // menu is still expected to drop the item.
        customers.setModule(folder.project.getModule(Module.Gui.class));
        folder.eventEngine.post(new ScreenRemoveEvent(customers, this));

        // The file is read right after post, so the save must happen while the event is being
        // handled.
        String saved = Files.readString(file);
        assertFalse(saved.contains("demo$Customer.browse"), saved);
        assertTrue(saved.contains("demo$Order.browse"), saved);
        assertEquals(1, config.getRoot().getSubmenus().get(0).getSubmenus().size());

        assertThrows(IllegalArgumentException.class, () -> loader.load(folder.project.getModule(Module.Gui.class)),
                "only web and desktop modules have menus");
    }
}
