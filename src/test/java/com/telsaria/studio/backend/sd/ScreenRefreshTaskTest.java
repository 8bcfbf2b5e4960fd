/*
 * Starts a studio session on the sample project and waits until the customer browse screen reports
 * lookupComponent "customersTable". It then rewrites that attribute in the descriptor on disk and
 * waits until the screen model reports "customersGrid".
 */
package com.telsaria.studio.backend.sd;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.StudioSessionFixture;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A screen descriptor of the open project changed outside the studio is read again into its screen.
 */
class ScreenRefreshTaskTest {

    @TempDir
    Path dir;

    @Test
    void descriptorChangedOutsideIsRead() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            // This wait also covers the initial load, so the later change is read on a project
            // that is fully loaded.
            studio.await(() -> "customersTable".equals(lookupComponent(project)));
            String file = "modules/web/src/com/company/sales/web/customer/customer-browse.xml";
            // A plain text replace, which depends on the attribute appearing in the descriptor
            // exactly as written here.
            studio.write(file, studio.read(file).replace("lookupComponent=\"customersTable\"", "lookupComponent=\"customersGrid\""));
            studio.await(() -> "customersGrid".equals(lookupComponent(project)));
        }
    }

    /**
     * Returns null while the screen is not yet registered, so the await keeps polling instead of
     * failing.
     */
    private static String lookupComponent(Project project) {
        Optional<Screen> browse = project.getScreens().stream().filter(s -> "sales$Customer.browse".equals(s.getId())).findFirst();
        return browse.map(Screen::getLookupComponent).orElse(null);
    }
}
