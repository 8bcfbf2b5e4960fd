/*
 * Opens a platform project whose views file defines one view and waits for that view to appear in
 * the project model. It then appends a second view to the file on disk and waits for that one too.
 * Reads of the project model go through studio.ui, and await blocks until its check holds.
 */
package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The open project's views.xml changed outside the studio is read again: its new view is loaded.
 */
class ViewConfigChangeTaskTest {

    @TempDir
    Path dir;

    @Test
    void viewAddedOutsideIsLoaded() throws Exception {
        String file = "modules/global/src/com/company/sales/views.xml";
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> s.write(file,
                "<views xmlns=\"http://schemas.telsaria.com/cuba/view.xsd\">\n"
                + "    <view class=\"com.telsaria.cuba.security.entity.User\" extends=\"_local\" name=\"user-view\"/>\n</views>\n"))) {
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            // Waiting for the first view makes sure the initial load is done, so the second wait
            // can only pass once the file change is picked up.
            studio.await(() -> studio.ui(() -> hasView(project, "user-view")));
            studio.write(file, studio.read(file).replace("</views>",
                    "    <view class=\"com.telsaria.cuba.security.entity.User\" extends=\"_local\" name=\"user-browse\"/>\n</views>"));
            studio.await(() -> studio.ui(() -> hasView(project, "user-browse")));
        }
    }

    private static boolean hasView(Project project, String name) {
        // Matches by view name alone, whatever entity class the view belongs to.
        return project.getViews(true).stream().anyMatch(v -> name.equals(v.getName()));
    }
}
