package com.telsaria.studio.intellij.ui.pm;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.labels.LinkLabel;
import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.pm.BaseProjectsUpdates.ReleaseType;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project component that tells of newer platform releases, declared in plugin.xml and created by the
 * host, on a project whose platform repository is a folder of the project and whose studio config (the
 * published platform versions) is a file: the newer published bug-fix release of the project's minor line
 * is found, and its details dialog (what the notification's action opens; under a display, such as Xvfb's)
 * ignores it for the project when its link is confirmed, so that it is not offered again.
 */
@Tag("ide")
@Tag("display")
class BaseProjectsUpdatesNotificationsTest {
    private static final String METADATA = "<metadata>\n  <groupId>com.telsaria.cuba</groupId>\n"
            + "  <artifactId>cuba-global</artifactId>\n  <versioning>\n    <versions>\n"
            + "      <version>7.1.3</version>\n      <version>7.2.5</version>\n      <version>7.2.6</version>\n"
            + "    </versions>\n  </versioning>\n</metadata>\n";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    private String configUrl;

    @AfterEach
    void tearDown() {
        if (configUrl != null) {
            PluginApplicationConfigState.getInstance().studioConfigUrl = configUrl;
        }
        Disposer.dispose(root);
    }

    @Test
    void findsTheNewerBugFixReleaseAndIgnoresItFromItsDialog() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        Path metadata = projectDir.resolve("repo/com/telsaria/cuba/cuba-global/maven-metadata-local.xml");
        Files.createDirectories(metadata.getParent());
        Files.write(metadata, METADATA.getBytes(StandardCharsets.UTF_8));
        Path config = projectDir.resolve("studio-config.json");
        Files.write(config, "{\"platform_versions\": [\"7.2.5\", \"7.2.6\"], \"tracking_addons\": [], \"github_samples\": {}}".getBytes(StandardCharsets.UTF_8));
        ImportedProject.write(projectDir, "global");
        PluginHost host = new PluginHost(projectDir, root);
        configUrl = PluginApplicationConfigState.getInstance().studioConfigUrl;
        PluginApplicationConfigState.getInstance().studioConfigUrl = config.toUri().toString();
        // imported once the studio config is the file, since the import's own release check reads it
        assertTrue(host.importProject(), "the import did not end as imported");
        Project project = host.getProject();

        BaseProjectsUpdatesNotifications notifications = BaseProjectsUpdatesNotifications.getInstance(project);
        // as the component's import listener does: off the UI thread, since the studio config is read with progress
        Map<ReleaseType, String> releaseInfo = CompletableFuture.supplyAsync(() -> notifications.getReleaseInfo(true))
                .get(30, TimeUnit.SECONDS);
        assertEquals(Map.of(ReleaseType.BUGFIX, "7.2.6"), releaseInfo);

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Void> shown = CompletableFuture.runAsync(() ->
                new ShowNewReleasesAction(notifications, "Details", releaseInfo).actionPerformed(null, null));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no release dialog shown");
        List<Window> withDialog = List.of(Window.getWindows());
        SwingUtilities.invokeLater(() -> find(dialog.getContentPane(), LinkLabel.class, null).doClick());
        JDialog confirm = shownDialog(withDialog);
        assertNotNull(confirm, "no confirmation shown");
        SwingUtilities.invokeAndWait(() -> find(confirm.getRootPane(), JButton.class, null).doClick());
        shown.get(30, TimeUnit.SECONDS);

        assertEquals("7.2.6", PluginProjectConfig.getInstance(project).getState().getIgnoredReleases(ReleaseType.BUGFIX));
        assertTrue(CompletableFuture.supplyAsync(() -> notifications.getReleaseInfo(true)).get(30, TimeUnit.SECONDS).isEmpty());
    }
}
