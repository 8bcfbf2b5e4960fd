/*
 * Checks that DirectoryModificationTrackerManager keeps one modification tracker per directory. It
 * bumps only the tracker of the directory holding a changed file. Before each test a project
 * folder gets two modules, core with a views.xml and web with an empty src, and a PluginHost
 * project is built over it. The test reads both trackers' counts, passes a synthetic modification
 * event for the core file to updateTrackers, and compares the counts again.
 */
package com.telsaria.studio.backend.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.telsaria.studio.host.PluginHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project component DirectoryModificationTrackerManager, created by the host example from
 * plugin.xml: a change of a file bumps the tracker of the directory that holds it and leaves the
 * tracker of another directory as it was.
 */
@Tag("ide")
class DirectoryModificationTrackerManagerTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();
    private Project project;

    @BeforeEach
    void openProject() throws Exception {
        // Both module folders exist before the host starts, so each has a directory to track.
        Files.createDirectories(projectDir.resolve("modules/core/src"));
        Files.createDirectories(projectDir.resolve("modules/web/src"));
        Files.writeString(projectDir.resolve("modules/core/src/views.xml"), "<views/>");
        // The host is built after the files are on disk so the base directory can find views.xml.
        project = new PluginHost(projectDir, root).getProject();
    }

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void aChangedFileBumpsOnlyTheTrackerOfItsDirectory() {
        DirectoryModificationTrackerManager manager = DirectoryModificationTrackerManager.getInstance(project);
        // A null here means the component was not created for the project.
        assertNotNull(manager);
        // Trackers are asked for by module folder, modules/core and modules/web, not by the src
        // folder that holds the file.
        ModificationTracker core = DirectoryModificationTrackerManager.getDirectoryTracker(project, projectDir.resolve("modules/core"));
        ModificationTracker web = DirectoryModificationTrackerManager.getDirectoryTracker(project, projectDir.resolve("modules/web"));
        // Counts are taken before the event so the check works whatever the trackers started at.
        long coreBefore = core.getModificationCount();
        long webBefore = web.getModificationCount();

        VirtualFile file = project.getBaseDir().findFileByRelativePath("modules/core/src/views.xml");
        assertNotNull(file);
        // A hand-built event with a null requestor and modification stamps going from 0 to 1,
        // handed straight to updateTrackers rather than raised by a real write.
        manager.updateTrackers(new VirtualFileEvent(null, file, file.getParent(), 0, 1));

        // views.xml lies under modules/core, so that tracker's count changes while the web
        // tracker's count stays as it was.
        assertNotEquals(coreBefore, core.getModificationCount());
        assertEquals(webBefore, web.getModificationCount());
    }
}
