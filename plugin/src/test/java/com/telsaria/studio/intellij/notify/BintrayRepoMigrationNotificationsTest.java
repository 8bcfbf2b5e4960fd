package com.telsaria.studio.intellij.notify;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.intellij.ui.components.labels.LinkLabel;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.model.CubaRepository;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.pm.BaseProjectsRepoImpl;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared project component that, after a project data import, offers to move a project off the Bintray
 * repository: its dialog shows for a project whose platform repository is Bintray's; its switch link writes the
 * platform's own repository into build.gradle in place of Bintray's with its credentials (and drops jcenter,
 * which only Bintray's needed), and its "do not show" choice, kept as the link closes the dialog, is stored in the
 * project's state.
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
    void switchesTheBuildScriptOffBintrayAndRemembersNotToAskAgain() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        Files.write(projectDir.resolve("build.gradle"), ("buildscript {\n    repositories {\n        maven {\n"
                + "            url 'https://dl.bintray.com/cuba-platform/main'\n        }\n        jcenter()\n    }\n}\n")
                .getBytes(StandardCharsets.UTF_8));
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
            // the first link switches the repository
            find(dialog.getRootPane(), LinkLabel.class, null).doClick();
        });
        imported.get(30, TimeUnit.SECONDS);

        assertTrue(PluginProjectConfig.getInstance(project).getState().suppressBintrayRepoNotification);
        String buildGradle = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(host.findFile("build.gradle")).getText());
        assertTrue(buildGradle.contains("url '" + BaseProjectsRepoImpl.CUBA_REPOSITORY.getUrl() + "'\n"), buildGradle);
        // with the platform repository's user, through the project's properties
        assertTrue(buildGradle.contains("username(rootProject.hasProperty('repoUser')"), buildGradle);
        assertFalse(buildGradle.contains("bintray"), buildGradle);
        assertFalse(buildGradle.contains("jcenter()"), buildGradle);
    }
}
