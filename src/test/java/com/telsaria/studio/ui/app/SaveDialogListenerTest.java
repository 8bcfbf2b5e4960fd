package com.telsaria.studio.ui.app;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The toolbar's (re)start with the project's empty database: the start's database checks ask first
 * (the required tables are missing), and "update in background" (SaveDialogListener) writes the init
 * scripts that the update runs from.
 */
class SaveDialogListenerTest {

    @TempDir
    Path dir;

    @Test
    void updateInBackgroundWritesTheInitScripts() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            studio.ui(() -> studio.button("(Re)start (Ctrl+Shift+F9)").click());
            OptionsDialog dialog = studio.ui(() -> studio.find(OptionsDialog.class, d -> true));
            assertNotNull(dialog, "the start asks about the database");
            assertFalse(initScriptWritten(studio.projectDir));
            studio.ui(() -> click(dialog, "ToolsPanel.dbOutdated.updateDbInBackground"));
            assertTrue(initScriptWritten(studio.projectDir));
        }
    }

    private static boolean initScriptWritten(Path projectDir) throws IOException {
        try (Stream<Path> files = Files.walk(projectDir)) {
            return files.anyMatch(f -> f.endsWith("init/hsql/10.create-db.sql"));
        }
    }
}
