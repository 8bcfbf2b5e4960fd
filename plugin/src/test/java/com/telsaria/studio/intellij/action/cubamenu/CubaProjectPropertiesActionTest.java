/*
 * Writes maven metadata for the platform artifact into a repository folder, writes a project with
 * global and web modules, and opens it. The properties action runs on another thread while the
 * test reads the version list and current choice on the event thread. It then picks the newest
 * version, changes the port and ticks Groovy support. OK is clicked through invokeLater because a
 * confirmation follows and the test thread must stay free to find it. Last, build.gradle is read
 * from PSI to check all three changes.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.findWhere;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.CommonBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.host.ImportedProject;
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that opens the project properties dialog, run by the host on a project folder that it has
 * imported, whose platform repository is a folder of the project (a file: URL holding the platform artifact's maven
 * metadata): the dialog shows (under a display, such as Xvfb's), with no error before it, the platform versions the
 * repository holds, newest first, with the project's own version, as the import gives it, selected; another version
 * chosen, another HTTP port typed, Groovy support ticked and confirmed, build.gradle holds them.
 */
@Tag("ide")
@Tag("display")
class CubaProjectPropertiesActionTest {
    /**
     * The versions are listed oldest first; the dialog is expected to show them in reverse.
     */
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
    void showsTheRepositoryPlatformVersionsAndWritesTheChosenOne() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // The folders follow groupId com/telsaria/cuba and artifactId cuba-global, with the local
        // metadata file name.
        Path metadata = projectDir.resolve("repo/com/telsaria/cuba/cuba-global/maven-metadata-local.xml");
        Files.createDirectories(metadata.getParent());
        Files.write(metadata, METADATA.getBytes(StandardCharsets.UTF_8));
        // The global and web modules give the configure([globalModule, webModule]) block checked
        // at the end.
        ImportedProject.write(projectDir, "global", "web");
        PluginHost host = ImportedProject.open(projectDir, root);

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("cubaProjectProperties", null, -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        // The expected title comes from the same bundle, so the check holds whatever text the
        // bundle has.
        assertEquals(PmResourceBundle.message("ProjectPropertiesPage.title"), dialog.getTitle());
        List<String> versions = new ArrayList<>();
        Object[] selected = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            ComboBox<?> versionsBox = find(dialog.getContentPane(), ComboBox.class, null);
            // Records each item's version in display order, for the newest-first check.
            for (int i = 0; i < versionsBox.getItemCount(); i++) {
                versions.add(((BaseProjectsGroup) versionsBox.getItemAt(i)).getVersion());
            }
            // The selection before any change should be the project's own version, 7.2.5.
            selected[0] = versionsBox.getSelectedItem();
            // Index 0 is the newest version, 7.2.6, which build.gradle should end up holding.
            versionsBox.setSelectedIndex(0);
            // The port field is found by its current text "8080" rather than by a label.
            findWhere(dialog.getContentPane(), JTextField.class, field -> "8080".equals(field.getText())).setText("8081");
            findWhere(dialog.getContentPane(), JCheckBox.class, box -> box.getText().contains("Groovy")).setSelected(true);
        });
        // A new snapshot that includes the properties dialog, so the next shownDialog returns only
        // the confirmation.
        List<Window> shown = List.of(Window.getWindows());
        // invokeLater does not wait for the click, which cannot finish while the confirmation it
        // opens is still showing.
        SwingUtilities.invokeLater(() -> find(dialog.getRootPane(), AbstractButton.class, CommonBundle.getOkButtonText()).doClick());
        // the change of platform version is confirmed
        JDialog confirm = shownDialog(shown);
        assertNotNull(confirm, "no confirmation shown");
        // Confirming closes the confirmation, so waiting for this click returns.
        SwingUtilities.invokeAndWait(() -> find(confirm.getRootPane(), AbstractButton.class, CommonBundle.getOkButtonText()).doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        assertEquals(List.of("7.2.6", "7.2.5", "7.1.3"), versions);
        assertEquals("7.2.5", ((BaseProjectsGroup) selected[0]).getVersion());
        // Reads the text through PSI under a read action, which holds the edits whether or not
        // they have been saved to disk.
        String buildGradle = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile("build.gradle")).getText());
        assertTrue(buildGradle.contains("ext.cubaVersion = '7.2.6'"), buildGradle);
        assertTrue(buildGradle.contains("port = '8081'"), buildGradle);
        // Groovy is applied inside the one configure block for both modules, right after its
        // opening brace.
        assertTrue(buildGradle.contains("configure([globalModule, webModule]) {\n    apply(plugin: 'groovy')"), buildGradle);
    }
}
