/*
 * Runs the internal test action group through the real action manager and drives its dialog. A
 * system property enables the test actions, and an imported project gives the action a project
 * through a data context. The action is performed on a pool thread while the test thread finds the
 * newly shown dialog, clicks the reset button and then Cancel on the Swing thread. The test then
 * waits for the action to finish. The test needs a display, checks the advertiser's dismissed
 * flag, and tearDown clears the property and disposes the project.
 */
package com.telsaria.studio.intellij.internal;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.se.licenseAdvertisement.EntityFileType;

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
 * The internal test actions that plugin.xml declares, shown with cuba.studio.enable.test.actions=true: their
 * dialog (under a display, such as Xvfb's) brings a dismissed premium advertiser back.
 */
@Tag("ide")
@Tag("display")
class StudioTestActionsTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // The property is JVM-wide, so it is cleared here to keep later tests in the same JVM from
        // seeing the test actions enabled.
        System.clearProperty("cuba.studio.enable.test.actions");
        Disposer.dispose(root);
    }

    @Test
    void resetBringsADismissedAdvertiserBack() throws Exception {
        // Under a headless environment the test is skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // Set before the project opens and before the action is looked up.
        System.setProperty("cuba.studio.enable.test.actions", "true");
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);
        // Marking it dismissed first means the final assertion can pass only if the dialog's reset
        // turned the flag back.
        EntityFileType.INSTANCE.setDismissed(true);

        // The context answers only the project key and returns null for every other data id.
        DataContext context = dataId -> CommonDataKeys.PROJECT.is(dataId) ? host.getProject() : null;
        AnAction action = ActionManager.getInstance().getAction("StudioTestActions");
        // A snapshot of the existing windows, so that shownDialog can pick out the dialog that
        // appears afterwards.
        List<Window> before = List.of(Window.getWindows());
        // The action runs off the test thread in the common pool, because it may not return until
        // its dialog closes. The test thread stays free to find and click the dialog. The future
        // holds performIfEnabled's boolean.
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() -> ActionManager.performIfEnabled(action,
                AnActionEvent.createFromAnAction(action, null, "MainMenu", context)));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        // Clicks go through invokeAndWait so they run on the Swing event thread and finish before
        // the next step. The reset comes first, then Cancel closes the dialog.
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, "Reset Studio Premium Advertiser").doClick());
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, "Cancel").doClick());
        // Waits at most 30 seconds; if the action has not returned by then, get throws a
        // TimeoutException and the test fails.
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        // This is read after the action has returned, so the reset has already taken effect.
        assertFalse(EntityFileType.INSTANCE.getDismissed());
    }
}
