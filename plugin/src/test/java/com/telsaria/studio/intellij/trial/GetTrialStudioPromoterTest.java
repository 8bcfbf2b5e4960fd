/*
 * Starts a host on a folder that holds only a settings.gradle, subscribes to the application-level
 * trial activation topic, and publishes a trial-available event on the Swing thread. The promoter
 * listening for that event shows an offer dialog, and the test clicks its OK. The test then waits
 * up to 30 seconds for the published activation outcome, expects it to be false, and expects the
 * studio manager to report no subscription. It runs only when a display is present.
 */
package com.telsaria.studio.intellij.trial;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.license.TrialSubscriptionActivatedListener;
import com.telsaria.studio.backend.license.TrialSubscriptionAvailableEvent;
import com.telsaria.studio.backend.license.TrialSubscriptionAvailableListener;
import com.telsaria.studio.backend.sm.StudioManager;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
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
 * The trial offer that plugin.xml's application listener GetTrialStudioPromoter makes when a trial is published
 * as available: the offer is shown, and the trial accepted in it is refused by the unreachable licence server,
 * which the published activation outcome tells; no subscription is held.
 */
@Tag("ide")
@Tag("display")
class GetTrialStudioPromoterTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void anAcceptedTrialOfferIsRefused() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        Files.write(projectDir.resolve("settings.gradle"), "rootProject.name = 'demo'\n".getBytes(StandardCharsets.UTF_8));
        // The host instance is not kept, because the test goes on through application-level
        // services.
        new PluginHost(projectDir, root);
        // Completed by the listener with the activation result. Connecting the bus with root drops
        // the subscription when root is disposed.
        CompletableFuture<Boolean> activated = new CompletableFuture<>();
        ApplicationManager.getApplication().getMessageBus().connect(root)
                .subscribe(TrialSubscriptionActivatedListener.topic, activated::complete);

        // Snapshot of the windows already open, so shownDialog can tell the offer apart from them.
        List<Window> before = List.of(Window.getWindows());
        // Published with invokeLater so the test thread stays free to look for the dialog while
        // the event is handled on the UI thread.
        SwingUtilities.invokeLater(() -> TrialSubscriptionAvailableListener.TrialSubscriptionAvailablePublisher.getPublisher()
                .trialSubscriptionAvailable(new TrialSubscriptionAvailableEvent("sid-1", "", new Date())));
        JDialog offer = shownDialog(before);
        assertNotNull(offer, "no trial offer shown");
        // Also invokeLater, so the click cannot block the test thread.
        SwingUtilities.invokeLater(() -> find(offer.getRootPane(), JButton.class, "OK").doClick());

        // The timed get fails the test when no outcome is published within 30 seconds.
        assertFalse(activated.get(30, TimeUnit.SECONDS), "the trial was activated");
        assertFalse(StudioManager.getInstance().checkSubscription(true));
    }
}
