package com.telsaria.studio.intellij.ui.license;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.fields.ExtendableTextField;
import com.telsaria.studio.backend.msg.UtilResourceBundle;
import com.telsaria.studio.backend.sm.StudioManager;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.host.PluginHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The subscription dialog, opened through the application service that plugin.xml declares on a project
 * folder: with no subscription (the licence server's stand-in holds none) it says so and asks for a key,
 * and a key typed and submitted with Enter is refused: the dialog shows the activation error and the
 * licence check still answers no; a trial subscription requested from it is refused as well.
 */
@Tag("ide")
@Tag("display")
class SubscriptionInfoManagerTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void showsNoSubscriptionAndRefusesATypedKey() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        Files.write(projectDir.resolve("settings.gradle"), "rootProject.name = 'demo'\n".getBytes(StandardCharsets.UTF_8));
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();

        List<Window> before = List.of(Window.getWindows());
        SwingUtilities.invokeLater(() -> SubscriptionInfoManager.getInstance().showSubscriptionInfo(project));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        try {
            JEditorPane prompt = find(dialog.getContentPane(), JEditorPane.class, null);
            assertNotNull(prompt);
            assertTrue(prompt.getText().contains("No subscription."), prompt.getText());

            ExtendableTextField keyField = find(dialog.getContentPane(), ExtendableTextField.class, null);
            SwingUtilities.invokeAndWait(() -> {
                keyField.setText("123456789012-ABCDEFGHIJKL");
                for (KeyListener listener : keyField.getKeyListeners()) {
                    listener.keyPressed(new KeyEvent(keyField, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                            KeyEvent.VK_ENTER, '\n'));
                }
            });

            assertNotNull(shownLabel(dialog, UtilResourceBundle.message("RSP.actErr")), "the activation was not refused");
            AtomicReference<Boolean> enabled = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> enabled.set(keyField.isEnabled()));
            assertTrue(enabled.get(), "the key field stays disabled");
            assertNull(StudioManager.getInstance().getCurrentSubscription());
            assertFalse(AppStudioUtils.b());

            // a trial subscription is asked of the licence server too, which refuses it
            SwingUtilities.invokeAndWait(() -> find(dialog.getContentPane(), JButton.class, "Request Trial").doClick());
            assertNotNull(shownLabel(dialog, "The licence server cannot be reached"), "the trial request was not refused");
            assertNull(StudioManager.getInstance().getCurrentSubscription());
        } finally {
            SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        }
    }

    /** The label with the given text once the dialog shows it (waited for up to 20 seconds); null if it does not. */
    private static JBLabel shownLabel(JDialog dialog, String text) throws Exception {
        AtomicReference<JBLabel> shown = new AtomicReference<>();
        for (int i = 0; i < 200 && shown.get() == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> shown.set(visibleLabel(dialog.getContentPane(), text)));
        }
        return shown.get();
    }

    /** The shown label of the container with the given text. */
    private static JBLabel visibleLabel(Container container, String text) {
        for (Component child : container.getComponents()) {
            if (child instanceof JBLabel && child.isShowing() && text.equals(((JBLabel) child).getText())) {
                return (JBLabel) child;
            }
            if (child instanceof Container) {
                JBLabel found = visibleLabel((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
