package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.exceptions.SilentException;
import com.vaadin.server.ErrorEvent;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The studio's error handler: an error whose root cause is a SilentException is shown to the user
 * as a notification with its message and description.
 */
class AppErrorHandlerTest {

    @TempDir
    Path dir;

    @Test
    void wrappedSilentExceptionIsShownAsNotification() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            studio.ui(() -> studio.app.getErrorHandler().error(
                    new ErrorEvent(new IllegalStateException(new SilentException("Disk full", "no room left")))));
            assertTrue(studio.notifications().contains("Disk full: no room left"), studio.notifications().toString());
        }
    }
}
