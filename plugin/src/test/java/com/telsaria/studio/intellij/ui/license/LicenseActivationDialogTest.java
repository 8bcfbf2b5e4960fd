/*
 * Writes and opens an imported project, runs SubscriptionInfoAction on the Swing thread and drives
 * the windows it opens from the test thread. Every click that opens a modal dialog is sent with
 * invokeLater, since such a click does not return until that dialog closes. shownDialog then finds
 * the new window by comparing against a snapshot of the windows taken before the click. The
 * action's result comes back through a CompletableFuture, which the test awaits with a 30-second
 * limit once the licence dialog has been closed in the finally block.
 */
package com.telsaria.studio.intellij.ui.license;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.ui.components.JBTextField;
import com.telsaria.studio.backend.sm.StudioManager;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.List;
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
 * The licence window, opened by the declared SubscriptionInfoAction on a CUBA project: with no licence
 * (the licence server's stand-in holds none) it is the activation dialog in key mode; a key entered and
 * activated is refused, so the dialog stays on its key form and no licence is held; a trial requested
 * from it is refused by the unreachable licence server, which an error dialog tells.
 */
@Tag("ide")
@Tag("display")
class LicenseActivationDialogTest {
    /**
     * A fresh project folder for each test, removed by JUnit afterwards.
     */
    @TempDir
    Path projectDir;

    /**
     * The host is opened on this root and is disposed with it.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Disposes the host and the project it opened after each test.
        Disposer.dispose(root);
    }

    @Test
    void refusesAnEnteredKeyAndATrial() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();

        // A snapshot of the open windows; shownDialog compares later windows against it to find
        // the one the action opens.
        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = new CompletableFuture<>();
        // invokeLater, not invokeAndWait: the action shows a modal dialog, and waiting for it here
        // would block the test before it could reach that dialog.
        SwingUtilities.invokeLater(() -> {
            try {
                performed.complete(host.runAction("SubscriptionInfoAction", null, -1));
            } catch (Throwable e) {
                performed.completeExceptionally(e);
            }
        });
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no licence window shown");
        try {
            assertEquals("CUBA Studio Premium", dialog.getTitle());
            JBTextField keyField = find(dialog.getContentPane(), JBTextField.class, null);
            JButton activate = find(dialog.getContentPane(), JButton.class, "Activate");
            assertNotNull(keyField, "no key field");
            // With the key field empty, Activate must be disabled.
            assertFalse(activate.isEnabled(), "Activate is enabled without a key");

            // The text is set on the Swing thread, and the enabled state of Activate follows it.
            SwingUtilities.invokeAndWait(() -> keyField.setText("123456789012-ABCDEFGHIJKL"));
            assertTrue(activate.isEnabled());
            // This snapshot is taken with the licence dialog open, so the next shownDialog call
            // returns only a window opened after it.
            List<Window> withDialog = List.of(Window.getWindows());
            // doClick runs the activation on the Swing thread, and invokeAndWait waits for it to
            // return before the checks below.
            SwingUtilities.invokeAndWait(activate::doClick);
            // refused: the dialog stays on its key form, and no licence info follows
            assertTrue(dialog.isShowing(), "the activation dialog closed");
            assertTrue(keyField.isShowing());
            assertEquals("123456789012-ABCDEFGHIJKL", keyField.getText());
            assertNull(StudioManager.getInstance().getSubscriptionInfo());
            assertFalse(AppStudioUtils.b());

            // the trial is asked of the licence server, which cannot be reached
            SwingUtilities.invokeAndWait(() -> find(dialog.getContentPane(), JBRadioButton.class, "Get free trial").doClick());
            // Request Trial opens a modal confirmation, so it is clicked with invokeLater.
            SwingUtilities.invokeLater(() -> find(dialog.getContentPane(), JButton.class, "Request Trial").doClick());
            JDialog confirm = shownDialog(withDialog);
            assertNotNull(confirm, "no trial confirmation");
            List<Window> withConfirm = List.of(Window.getWindows());
            // Continue opens the error dialog modally, so it is also clicked with invokeLater; the
            // withConfirm snapshot keeps the confirmation itself out of the search.
            SwingUtilities.invokeLater(() -> find(confirm.getRootPane(), JButton.class, "Continue").doClick());
            JDialog error = shownDialog(withConfirm);
            assertNotNull(error, "the refused trial is not told");
            assertEquals("Trial License Activation Error", error.getTitle());
            // Dismisses the error dialog with its button, which is found without giving a text.
            SwingUtilities.invokeAndWait(() -> find(error.getRootPane(), JButton.class, null).doClick());
            assertTrue(dialog.isShowing(), "the activation dialog closed");
            assertNull(StudioManager.getInstance().getSubscriptionInfo());
        } finally {
            // This runs in finally so that a failed assertion still closes the modal dialog and
            // lets the action return.
            SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        }
        // The action must report true; the 30-second bound makes a dialog left open fail the test
        // instead of hanging it.
        assertTrue(performed.get(30, TimeUnit.SECONDS));
    }
}
