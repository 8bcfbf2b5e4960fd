package com.telsaria.studio.ui.app;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The delayed repaint of the project view's split panel runs on the view's timer thread: it waits
 * for the session, so it does not touch the components while a request is handled.
 */
class PurgeTimerTaskTest {

    @TempDir
    Path dir;

    @Test
    void repaintWaitsForTheRequestThatHoldsTheSession() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            RefreshingSplitPanel panel = studio.ui(() -> studio.find(RefreshingSplitPanel.class, p -> true));
            CountDownLatch held = new CountDownLatch(1);
            CountDownLatch release = new CountDownLatch(1);
            Thread request = new Thread(() -> studio.ui(() -> {
                held.countDown();
                release.await();
                return null;
            }));
            request.start();
            held.await();
            Thread timer = new Thread(new PurgeTimerTask(panel));
            timer.start();
            timer.join(1000);
            boolean waited = timer.isAlive();
            release.countDown();
            timer.join();
            request.join();
            assertTrue(waited, "the split panel was repainted while a request held the session");
        }
    }
}
