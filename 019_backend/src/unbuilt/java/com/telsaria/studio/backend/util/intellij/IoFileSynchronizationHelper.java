/*
 * Collects files created on disk and processes them in batches: each batch is refreshed into the
 * virtual file system and offered for adding to version control. Calls to scheduleSynchronization
 * add files to the pending batch while one sync is queued on the event queue. That sync takes the
 * batch and refreshes it asynchronously, then maps the files to VirtualFiles. It hands those to
 * the VCS add with confirmation on a pooled thread.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.vcsUtil.VcsFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class IoFileSynchronizationHelper  implements ProjectComponent {
    private List<File> createdFiles = new ArrayList<File>();
    private boolean updateScheduled = false;
    private Project project;

    public IoFileSynchronizationHelper(Project project) {
        this.project = project;
    }

    public static IoFileSynchronizationHelper getInstance(Project project) {
        return project.getComponent(IoFileSynchronizationHelper.class);
    }

    public void scheduleSynchronization(File file) {
        createdFiles.add(file);

        // The flag makes consecutive calls share a single queued sync.
        if (!updateScheduled) {
            updateScheduled = true;
            invokeLater(this::syncFiles);
        }
    }

    private void syncFiles() {
        // Resetting the flag and copying and then emptying the list starts a new batch, so files
        // added later schedule another sync.
        updateScheduled = false;
        final ArrayList<File> filesToRefresh = new ArrayList<>(createdFiles);
        createdFiles.clear();

        LocalFileSystem localFileSystem = LocalFileSystem.getInstance();

        AppExecutorUtil.getAppExecutorService().submit(() ->
                localFileSystem.refreshIoFiles(filesToRefresh, true, false, () ->
                        invokeLater(() -> {
                            List<VirtualFile> virtualFiles = StreamEx.of(filesToRefresh)
                                    .map(localFileSystem::findFileByIoFile)
                                    .nonNull()
                                    .toList();

                            AppExecutorUtil.getAppExecutorService().submit(() -> VcsFileUtil.addFilesToVcsWithConfirmation(project, virtualFiles));

                        })));
    }

    private void invokeLater(Runnable runnable) {
        // Queued runnables are skipped once the project is disposed.
        ApplicationManager.getApplication().invokeLater(runnable, project.getDisposed());
    }
}
