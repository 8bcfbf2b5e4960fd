/*
 * Runs the registered sample action and reads the version combobox before and after clearing the
 * "Stable only" check box. The action runs on a pool thread through performIfEnabled, with a data
 * context that supplies only the project. Meanwhile this thread finds the dialog, counts the
 * items, clicks the check box, counts again and cancels. Closing the dialog lets the action
 * finish, so the future can be awaited.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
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
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionCombobox;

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
 * The platform version combobox's sample action that plugin.xml declares: its dialog (under a display, such
 * as Xvfb's) shows the sample versions with the current one selected, stable versions only until the check
 * box is cleared.
 */
@Tag("ide")
@Tag("display")
class VersionComboBoxTestActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void showsTheSampleVersionsStableOnlyUntilCleared() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // A host over the empty temporary folder with no import, enough for an action that only
        // needs a project.
        PluginHost host = new PluginHost(projectDir, root);
        // Answers the PROJECT key with the host's project and every other key with null.
        DataContext context = dataId -> CommonDataKeys.PROJECT.is(dataId) ? host.getProject() : null;
        AnAction action = ActionManager.getInstance().getAction("VersionComboBoxTestAction");
        List<Window> before = List.of(Window.getWindows());
        // performIfEnabled returns whether the action ran; the future completes only after the
        // dialog closes.
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() -> ActionManager.performIfEnabled(action,
                AnActionEvent.createFromAnAction(action, null, "MainMenu", context)));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        VersionCombobox combobox = find(dialog.getRootPane(), VersionCombobox.class, null);
        // A missing selection becomes null, so the assertion below reports it instead of throwing
        // a NullPointerException here.
        String selected = combobox.getSelectedVersion() == null ? null : combobox.getSelectedVersion().getVisibleName();
        // Counted while the check box is still ticked, so only the stable versions are in the
        // list.
        int stableCount = combobox.getItemCount();
        // The click runs on the event thread, and the list is refilled before invokeAndWait
        // returns, so the count that follows reflects all versions.
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), JCheckBox.class, "Stable only").doClick());
        int allCount = combobox.getItemCount();
        // Cancel closes the dialog so that the action returns and the future completes.
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, "Cancel").doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        assertEquals("7.0.1", selected);
        // Strictly greater: clearing the box must add at least one non-stable version.
        assertTrue(allCount > stableCount, stableCount + " stable, " + allCount + " in all");
    }
}
