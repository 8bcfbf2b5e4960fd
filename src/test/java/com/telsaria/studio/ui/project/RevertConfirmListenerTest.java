/*
 * Opens a platform project's properties page, enters a new Tomcat port and submits. It then checks
 * that a confirmation dialog appears and that the port is not applied before the answer. After the
 * dialog's ok is clicked, the test waits until both the Project model and build.gradle carry the
 * new port.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.vaadin.ui.TextField;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The project properties (Project properties navigator, Edit) of a project on the platform, applied
 * with another Tomcat port: the studio asks first, as the running project has to stop, and applies
 * the port once confirmed.
 */
class RevertConfirmListenerTest {

    @TempDir
    Path dir;

    @Test
    void changedTomcatPortIsAppliedOnceConfirmed() throws Exception {
        // The session is closed by try-with-resources, and the project callback does nothing.
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            ProjectNavigatorContent navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
            // The edit click sits inside await, so it is retried until the properties page is
            // open.
            studio.await(() -> {
                click(navigator, "edit");
                return studio.page() instanceof ProjectPropertiesPage;
            });
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            OptionsDialog dialog = studio.ui(() -> {
                // The port field is found by its caption key and set to 8181 before Ctrl+Enter
                // submits the page.
                find(studio.page().getPageLayout(), TextField.class,
                        f -> "AdvancedProjectPropertiesPanel.tomcatPort".equals(f.getCaption())).setValue("8181");
                click(studio.page().getPageLayout(), "Ctrl+Enter");
                return studio.find(OptionsDialog.class, d -> true);
            });
            assertNotNull(dialog, "the port change is asked about");
            assertNotEquals("8181", studio.ui(() -> project.getTomcatPort()), "nothing is applied before the answer");

            studio.ui(() -> click(dialog, "ok"));
            // The port must reach both the model and build.gradle, so the wait covers both.
            studio.await(() -> "8181".equals(project.getTomcatPort()) && studio.read("build.gradle").contains("8181"));
        }
    }
}
