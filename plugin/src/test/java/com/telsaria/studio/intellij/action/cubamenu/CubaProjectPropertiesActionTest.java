package com.telsaria.studio.intellij.action.cubamenu;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.model.CubaRepository;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that opens the project properties dialog, run by the host on a project folder whose
 * platform repository is a folder of the project (a file: URL holding the platform artifact's maven
 * metadata): the dialog shows (under a display, such as Xvfb's) the platform versions the repository holds,
 * newest first, with the project's own version selected.
 */
@Tag("ide")
@Tag("display")
class CubaProjectPropertiesActionTest {
    private static final String METADATA = "<metadata>\n  <groupId>com.telsaria.cuba</groupId>\n"
            + "  <artifactId>cuba-global</artifactId>\n  <versioning>\n    <versions>\n"
            + "      <version>7.1.3</version>\n      <version>7.2.5</version>\n      <version>7.2.6</version>\n"
            + "    </versions>\n  </versioning>\n</metadata>\n";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void showsTheRepositoryPlatformVersionsWithTheProjectVersionSelected() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        Path metadata = projectDir.resolve("repo/com/telsaria/cuba/cuba-global/maven-metadata-local.xml");
        Files.createDirectories(metadata.getParent());
        Files.write(metadata, METADATA.getBytes(StandardCharsets.UTF_8));
        PluginHost host = new PluginHost(projectDir, root);
        // what the Gradle import of the project leaves in StudioProject: its group, platform and repository
        StudioProject studioProject = StudioProject.getInstance(host.getProject());
        studioProject.setArtifactGroup("com.demo");
        studioProject.setModulePrefix("app");
        studioProject.setPlatformVersion("7.2.5");
        studioProject.setBaseProjectsGroup(new BaseProjectsGroup("platform", "7.2.5", "7.2.5", List.of(), List.of(), null));
        studioProject.getRepositories().add(new CubaRepository(Repository.FILE_PREFIX + projectDir.resolve("repo")));

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("cubaProjectProperties", null, -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        List<String> versions = new ArrayList<>();
        Object[] selected = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            ComboBox<?> versionsBox = find(dialog.getContentPane(), ComboBox.class, null);
            for (int i = 0; i < versionsBox.getItemCount(); i++) {
                versions.add(((BaseProjectsGroup) versionsBox.getItemAt(i)).getVersion());
            }
            selected[0] = versionsBox.getSelectedItem();
            find(dialog.getRootPane(), AbstractButton.class, "Cancel").doClick();
        });
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        assertEquals(List.of("7.2.6", "7.2.5", "7.1.3"), versions);
        assertEquals("7.2.5", ((BaseProjectsGroup) selected[0]).getVersion());
    }
}
