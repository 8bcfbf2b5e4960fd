/*
 * Opens an imported project and runs the action on a pool thread, since its modal dialog blocks
 * the caller until closed. The test thread meanwhile waits for the new dialog, inspects its list,
 * and clicks Close on the Swing thread; the action's future then completes and the dialog is gone.
 */
package com.telsaria.studio.intellij.about;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBList;
import com.telsaria.studio.backend.about.ThirdPartyLibsProvider;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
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
 * The declared action that shows the third-party libraries: its dialog lists what the provider knows, and its
 * Close button closes it.
 */
@Tag("ide")
@Tag("display")
class ShowThirdPartyLibsActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void showsTheLibrariesDialog() throws Exception {
        // Skips rather than fails on a headless machine.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);

        // Windows already open, so that only the dialog this action opens is found.
        List<Window> before = List.of(Window.getWindows());
        // The future holds the action's result and completes only once the dialog is closed.
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("ShowThirdPartyLibsAction", null, -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        JBList<?> libraries = find(dialog.getContentPane(), JBList.class, null);
        assertNotNull(libraries);
        // One list row for each library the provider reports.
        assertEquals(ThirdPartyLibsProvider.Companion.getInstance().getLibsInfo().size(), libraries.getModel().getSize());
        // Swing components are touched on the Swing thread.
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, "Close").doClick());
        // Waits at most 30 seconds; a timeout fails the test.
        assertTrue(performed.get(30, TimeUnit.SECONDS));
        assertFalse(dialog.isShowing());
    }
}
