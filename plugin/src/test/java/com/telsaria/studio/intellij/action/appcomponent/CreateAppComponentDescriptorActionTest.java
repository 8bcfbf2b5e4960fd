package com.telsaria.studio.intellij.action.appcomponent;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that creates the app component descriptor, run by the host on a project folder that it has
 * imported (hold /tmp/hsql9010.lock), whose modules keep the default prefix "app" and whose global module holds a
 * descriptor already: its confirmations (under a display, such as Xvfb's) name that prefix and the existing
 * descriptor, and Continue on both rewrites the descriptor from the project's modules.
 */
@Tag("ide")
@Tag("display")
class CreateAppComponentDescriptorActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void rewritesTheDescriptorOnceTheDefaultPrefixAndTheRewriteAreConfirmed() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // the descriptor in the global module's root package (no metadata names one, so the sources' root)
        write("modules/global/src/app-component.xml", "<app-component dependsOn=\"com.telsaria.cuba\"/>\n");
        ImportedProject.write(projectDir, "global", "core", "web");
        PluginHost host = ImportedProject.open(projectDir, root);

        List<Window> before = new ArrayList<>(Arrays.asList(Window.getWindows()));
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateAppComponentDescriptorAction", null, -1));
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            JDialog dialog = shownDialog(before);
            before.add(dialog);
            assertNotNull(dialog, "no dialog shown");
            SwingUtilities.invokeAndWait(() -> {
                messages.add(find(dialog.getContentPane(), JLabel.class, null).getText());
                find(dialog.getRootPane(), AbstractButton.class, "Continue").doClick();
            });
            for (int wait = 0; wait < 50 && dialog.isShowing(); wait++) {
                Thread.sleep(100);
            }
        }
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        assertTrue(messages.get(0).contains("app"), messages.get(0));
        VirtualFile file = host.findFile("modules/global/src/app-component.xml");
        // the file's text as the editor holds it (the IDE saves it later)
        String text = ReadAction.compute(() -> PsiManager.getInstance(host.getProject()).findFile(file).getText());
        assertTrue(text.contains("<artifact name=\"app-global\""), text);
    }
}
