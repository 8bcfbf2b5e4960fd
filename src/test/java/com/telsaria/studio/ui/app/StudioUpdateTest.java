package com.telsaria.studio.ui.app;

import com.vaadin.ui.Label;

import java.nio.file.Path;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 4 as far as it runs here: the studio started by its desktop shell (the servlet's runFromElectron
 * parameter, as the code reads it) asks the shell for updates; the shell's answer (initUpdateInfo)
 * shows the update banner on the welcome view; Update asks for confirmation and hands the download
 * to the shell, whose failure (updateError) closes the dialog with a message.
 */
class StudioUpdateTest {

    @TempDir
    Path dir;

    @Test
    void shellsUpdateInfoShowsTheBannerAndItsUpdateErrorIsReported() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, config -> config.setCheckForUpdates(true), false)) {
            ((ServletContextHandler) studio.server.getHandler()).setInitParameter("runFromElectron", "true");
            try (StudioSessionFixture shell = studio.secondBrowser()) {
                shell.callFunction("initUpdateInfo", "[\"6.9.1\",true]");
                assertNotNull(shell.ui(() -> shell.find(Label.class, l -> "WelcomeView.newBugfixVersion".equals(l.getValue()))));

                shell.ui(() -> shell.button("Update").click());
                OptionsDialog confirm = shell.ui(() -> shell.find(OptionsDialog.class, d -> true));
                assertNotNull(confirm, "Update asks for confirmation");
                shell.ui(() -> StudioSessionFixture.click(confirm, "ok"));
                assertTrue(shell.ui(() -> confirm.isAttached()), "the dialog waits for the shell's download");

                String answer = shell.callFunction("updateError", "[]");
                assertTrue(answer.contains("callElectronUiApi([\\\"downloadUpdate\\\"])"), "the download is handed to the shell: " + answer);
                assertFalse(shell.ui(() -> confirm.isAttached()));
                assertTrue(answer.contains("\"caption\":\"Update error\"") && answer.contains("See studio-se.log for details"), answer);
            }
        }
    }
}
