package com.telsaria.studio.intellij.notify;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.model.CubaRepository;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared project component that, after a project data import, offers to move a project off the Bintray
 * repository: its dialog shows for a project whose platform repository is Bintray's, and its "do not show"
 * choice, kept on Close, is stored in the project's state.
 */
@Tag("ide")
@Tag("display")
class BintrayRepoMigrationNotificationsTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void offersTheMigrationAndRemembersNotToAskAgain() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();
        // what the Gradle import of the project leaves in StudioProject: its platform repository
        StudioProject.getInstance(project).getRepositories().add(new CubaRepository("https://dl.bintray.com/cuba-platform/main"));

        BintrayRepoMigrationNotifications notifications = project.getComponent(BintrayRepoMigrationNotifications.class);
        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Void> imported = CompletableFuture.runAsync(notifications::projectImported);
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no migration dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            find(dialog.getRootPane(), JCheckBox.class, null).setSelected(true);
            find(dialog.getRootPane(), AbstractButton.class, "Close").doClick();
        });
        imported.get(30, TimeUnit.SECONDS);

        assertTrue(PluginProjectConfig.getInstance(project).getState().suppressBintrayRepoNotification);
    }
}
