/*
 * Opens a full studio session on a temporary folder through StudioSessionFixture and waits until
 * the web menu's first submenu holds one item. It then inserts an order browse item after the
 * customer item in web-menu.xml and waits until the count becomes two.
 */
package com.telsaria.studio.backend.menu;

import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.StudioSessionFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web menu file of the open project changed outside the studio is read again into the web
 * module's menu.
 */
class MenuFileReloadTaskTest {

    @TempDir
    Path dir;

    @Test
    void menuFileChangedOutsideIsRead() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            // The Project bean is fetched through studio.ui, and the count is then polled with
            // await until it reaches the expected value.
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            studio.await(() -> items(project) == 1);
            String file = "modules/web/src/com/company/sales/web-menu.xml";
            // The replacement keeps the customer line and adds the order line after it, so the
            // file goes from one item to two.
            studio.write(file, studio.read(file).replace("<item id=\"sales$Customer.browse\"/>",
                    "<item id=\"sales$Customer.browse\"/>\n        <item id=\"sales$Order.browse\"/>"));
            studio.await(() -> items(project) == 2);
        }
    }

    /**
     * Returns -1 when the web module has no menu config or its root has no submenus, and otherwise
     * the item count of the first submenu. -1 never equals the counts being awaited.
     */
    private static int items(Project project) {
        MenuConfig config = project.getModule(Module.Web.class).getMenuConfig();
        return config == null || config.getRoot().getSubmenus().isEmpty() ? -1
                : config.getRoot().getSubmenus().get(0).getSubmenus().size();
    }
}
