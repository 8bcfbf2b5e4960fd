/*
 * Drives two browser sessions against the same project. Setup opens the project in the first
 * session and clicks the project name in the second, which raises a dialog that is found by its
 * caption key. Each test clicks one of the dialog's buttons by its caption key, then polls for the
 * resulting state. Cleanup closes the second session before the first.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.ProjectView;
import com.telsaria.studio.ui.app.SessionManager;
import com.telsaria.studio.ui.app.StudioSessionFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 7: while the first browser session has the project open, a second session opens it from the
 * recent projects table and is asked whether to work read-only or to end the other session.
 */
class AccessConflictTest {

    @TempDir
    Path dir;
    StudioSessionFixture first;
    StudioSessionFixture second;

    @BeforeEach
    void openInFirstBrowser() throws Exception {
        first = new StudioSessionFixture(dir);
        second = first.secondBrowser();
        second.ui(second::clickProjectName);
    }

    @AfterEach
    void close() throws Exception {
        second.close();
        first.close();
    }

    @Test
    void readOnlyChoiceOpensTheProjectReadOnly() throws Exception {
        // Captions are message keys here, so buttons are located by key rather than by translated
        // text.
        second.ui(() -> click(conflictDialog(), "WelcomeView.accessConflictReadOnly"));
        second.await(() -> second.find(ProjectView.class, v -> true) != null);
        assertTrue(second.ui(() -> second.app.isReadOnlyMode()));
    }

    @Test
    void terminateChoiceEndsTheOtherSession() throws Exception {
        second.ui(() -> click(conflictDialog(), "WelcomeView.accessConflictTerminate"));
        SessionManager sessions = second.app.getBean(SessionManager.class);
        // Both conditions are polled together: the second app's session manager has no normal
        // session, and the first app's session has become null.
        second.await(() -> !sessions.hasNormalSession() && first.app.getSession() == null);
        second.await(() -> second.find(ProjectView.class, v -> true) != null);
    }

    private OptionsDialog conflictDialog() {
        // The result is null when no window with that caption key is open, and the assertion turns
        // that into a failure with a message.
        OptionsDialog dialog = second.find(OptionsDialog.class, d -> "WelcomeView.accessConflictTitle".equals(d.getCaption()));
        assertNotNull(dialog, "the second session is told of the first");
        return dialog;
    }
}
