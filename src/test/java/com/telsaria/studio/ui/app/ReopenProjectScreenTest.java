package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.StudioFiles;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 13: a folder of the open project that goes away (here deleted behind the studio's back) makes
 * the project's WatchEngine close it; ReopenProjectScreen says why and reopens it on request.
 */
class ReopenProjectScreenTest {

    @TempDir
    Path dir;

    @Test
    void vanishedFolderClosesTheProjectAndReopenOpensItAgain() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            StudioFiles.deleteRecursively(studio.projectDir.resolve("modules/web/src/com/company/sales/web/customer"));
            studio.await(() -> studio.find(ReopenProjectScreen.class, s -> true) != null);
            assertNull(studio.ui(() -> studio.find(ProjectView.class, v -> true)));

            studio.ui(() -> studio.button("ReopenProjectScreen.reopenProject").click());
            studio.await(() -> studio.find(ProjectView.class, v -> true) != null);
        }
    }
}
