/*
 * Checks that importing a project stores the project's parent folder as the workspace path in
 * Config. The session starts with the workspace set to a different folder, so the change is
 * visible.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.Config;
import com.telsaria.studio.ui.app.StudioSessionFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Projects > Import remembers the folder holding the imported project as the workspace.
 */
class OpenFolderClickListenerTest {

    @TempDir
    Path dir;

    @Test
    void importRemembersTheProjectsParentAsWorkspace() throws Exception {
        Path elsewhere = dir.resolve("elsewhere");
        // The configuration callback sets the workspace to the elsewhere folder before the session
        // starts.
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> c.setWorkspacePath(elsewhere.toString()), false)) {
            // A fresh Config reads back the stored workspace path.
            assertEquals(elsewhere, new Config().getWorkspacePath());
            studio.importProject();
            assertEquals(studio.projectDir.getParent(), new Config().getWorkspacePath());
        }
    }
}
