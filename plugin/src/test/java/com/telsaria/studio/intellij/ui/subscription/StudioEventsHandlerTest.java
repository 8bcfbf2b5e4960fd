package com.telsaria.studio.intellij.ui.subscription;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.license.TrialSubscriptionActivatedListener;
import com.telsaria.studio.backend.msg.UtilResourceBundle;
import com.telsaria.studio.host.PluginHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence events handler that plugin.xml declares as an application component: a trial activation that the
 * licence server refused, as published by the trial offer, is told as a failed trial (the host's notifications go
 * to the log, an error one to the error stream).
 */
@Tag("ide")
class StudioEventsHandlerTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();
    private final PrintStream err = System.err;

    @AfterEach
    void tearDown() {
        System.setErr(err);
        Disposer.dispose(root);
    }

    @Test
    void aRefusedTrialIsNotifiedAsFailed() throws Exception {
        new PluginHost(projectDir, root);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));

        ApplicationManager.getApplication().getMessageBus().syncPublisher(TrialSubscriptionActivatedListener.topic)
                .trialSubscriptionActivated(false);
        // the handler notifies on the event thread
        SwingUtilities.invokeAndWait(() -> { });

        String logged = log.toString(StandardCharsets.UTF_8);
        assertTrue(logged.contains(UtilResourceBundle.message("TSA.failed")), logged);
    }
}
