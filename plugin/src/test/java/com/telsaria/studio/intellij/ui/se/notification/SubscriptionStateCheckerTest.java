package com.telsaria.studio.intellij.ui.se.notification;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.events.CubaProjectListener;
import com.telsaria.studio.host.PluginHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The subscription state checker that plugin.xml declares as an application listener: started by a CUBA
 * import, its first check (5 seconds later) finds no subscription, as none is held without a licence, and warns
 * of no expiry (the host's warnings go to the error stream).
 */
@Tag("ide")
class SubscriptionStateCheckerTest {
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
    void noExpiryIsWarnedWithoutASubscription() throws Exception {
        new PluginHost(projectDir, root);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));

        // what CubaProjectWatcher publishes once a CUBA project is imported
        ApplicationManager.getApplication().getMessageBus().syncPublisher(CubaProjectListener.TOPIC).cubaProjectImported();
        Thread.sleep(6000);

        String logged = log.toString(StandardCharsets.UTF_8);
        assertFalse(logged.contains("The subscription expires"), logged);
    }
}
