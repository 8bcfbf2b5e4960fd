/*
 * Opens a bare project, shows the profile dialog for a hand-built profile, collects the dialog's
 * label texts depth first and compares them to the expected order, then clicks Logout and waits
 * for the dialog to close. The dialog is shown with invokeLater so the test thread stays free to
 * wait for it, while all component reads and the click run on the Swing thread.
 */
package com.telsaria.studio.intellij.account.ui;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBLabel;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.account.data.entity.CustomerInfo;
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile;
import com.telsaria.studio.intellij.account.data.entity.TrialAddonInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The account's user profile, shown through the login facade that plugin.xml declares: the customer's
 * first and last name (no contact name given) and email head it, the trial add-ons already used come first
 * with the days they have left, then the others by name; Logout closes it.
 */
@Tag("ide")
@Tag("display")
class UserInfoDialogTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void showsTheProfileWithUsedTrialsFirstAndLogsOut() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        Files.write(projectDir.resolve("settings.gradle"), "rootProject.name = 'demo'\n".getBytes(StandardCharsets.UTF_8));
        // Only the project is needed; the host itself is released through the root disposable.
        Project project = new PluginHost(projectDir, root).getProject();
        // Zeta and Alpha are unused and given out of order, Beta is used with 3 days, so the
        // expected list is Beta, then Alpha and Zeta sorted by name.
        MarketplaceProfile profile = new MarketplaceProfile(
                new CustomerInfo("ann@example.com", "Ann", "Lee", null, "Acme"), List.of(),
                List.of(new TrialAddonInfo("Zeta", null, null, false), new TrialAddonInfo("Beta", 3, null, true),
                        new TrialAddonInfo("Alpha", null, null, false)));

        // Windows already open, so that only the profile dialog is found.
        List<Window> before = List.of(Window.getWindows());
        // invokeLater, not invokeAndWait: the modal dialog would block the test thread until
        // closed.
        SwingUtilities.invokeLater(() -> LoginUiFacade.Companion.getInstance().showUserInfoDialog(project, profile));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");

        List<String> labels = new ArrayList<>();
        // The component tree is read on the Swing thread and the texts gathered into the list
        // before the assertion.
        SwingUtilities.invokeAndWait(() -> collectLabels(dialog.getContentPane(), labels));
        // Order follows the depth-first walk; labels with empty or null text are absent.
        assertEquals(List.of("Ann Lee", "ann@example.com", "<html>Beta <b>(3 days remain)</b></html>",
                "<html>Alpha</html>", "<html>Zeta</html>"), labels);

        SwingUtilities.invokeAndWait(() -> find(dialog.getContentPane(), JButton.class, "Logout").doClick());
        // Polls for up to five seconds, since the close may come after the click returns.
        for (int i = 0; i < 50 && dialog.isShowing(); i++) {
            Thread.sleep(100);
        }
        assertFalse(dialog.isShowing(), "Logout did not close the dialog");
    }

    /**
     * Visits children in order and recurses into every container, including each JBLabel, which is
     * itself a Container; only labels with non-empty text are added.
     */
    private static void collectLabels(Container container, List<String> labels) {
        for (Component child : container.getComponents()) {
            String text = child instanceof JBLabel ? ((JBLabel) child).getText() : null;
            if (text != null && !text.isEmpty()) {
                labels.add(text);
            }
            if (child instanceof Container) {
                collectLabels((Container) child, labels);
            }
        }
    }
}
