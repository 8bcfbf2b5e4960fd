/*
 * Runs a full studio session on the sample project and waits until the customer browse screen is
 * registered. It then inserts a new screen entry into the web screens file on disk and waits for
 * that id to appear among the project's screens.
 */
package com.telsaria.studio.backend.screen;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.StudioSessionFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web screens file of the open project changed outside the studio is read again: a screen
 * registered there joins the project's screens.
 */
class RefreshModuleScreensTaskTest {

    @TempDir
    Path dir;

    @Test
    void screensFileChangedOutsideIsRead() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            // Waiting for the first load to finish means the next await can only pass because the
            // changed file was read again.
            studio.await(() -> registered(project, "sales$Customer.browse"));
            String file = "modules/web/src/com/company/sales/web-screens.xml";
            // The new entry goes in just before the closing tag, so the file stays well formed.
            studio.write(file, studio.read(file).replace("</screen-config>",
                    "    <screen id=\"sales$Customer.lookup\" template=\"com/company/sales/web/customer/customer-browse.xml\"/>\n"
                            + "</screen-config>"));
            studio.await(() -> registered(project, "sales$Customer.lookup"));
        }
    }

    /**
     * Matches on screen id only; the same check is polled by both awaits.
     */
    private static boolean registered(Project project, String id) {
        return project.getScreens().stream().anyMatch(s -> id.equals(s.getId()));
    }
}
