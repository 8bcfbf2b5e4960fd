/*
 * Batches java.io files written outside the VFS so they are refreshed into the local file system
 * and offered for VCS addition together. scheduleSynchronization queues a file and, on the first
 * call after a flush, posts syncFiles to the event dispatch thread. syncFiles takes the queued
 * batch and refreshes it on a pooled thread, then back on the EDT resolves VirtualFiles and asks
 * to add them to VCS. The pending list and flag are shared between these calls, and posted tasks
 * are skipped once the project is disposed.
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

public class IoFileSynchronizationHelper implements ProjectComponent {
    private List<File> createdFiles = new ArrayList<>();
    /**
     * True while a syncFiles run is posted but not yet started; later calls only append to
     * createdFiles.
     */
    private boolean updateScheduled = false;

    private Project project;

    public IoFileSynchronizationHelper(Project project) {
        this.project = project;
    }

    public static IoFileSynchronizationHelper getInstance(Project project) {
        return project.getComponent(IoFileSynchronizationHelper.class);
    }

    public void scheduleSynchronization(File ioFile) {
        createdFiles.add(ioFile);

        // Three saves before the posted task runs add three files but post syncFiles once.
        if (!updateScheduled) {
            updateScheduled = true;
            invokeLater(this::syncFiles);
        }
    }

    private void syncFiles() {
        // Reset before taking the batch, so a file scheduled after this point posts a new run
        // instead of waiting unseen.
        updateScheduled = false;

        // Snapshot then clear, so the refresh works on a fixed list while new files collect for
        // the next batch.
        List<File> files = new ArrayList<>(createdFiles);
        createdFiles.clear();

        LocalFileSystem fileSystem = LocalFileSystem.getInstance();

        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // Asynchronous, non-recursive refresh; the callback runs only once it finishes.
            fileSystem.refreshIoFiles(files, true, false, () -> {
                invokeLater(() -> {

                    // Files the refresh could not resolve are dropped by nonNull.
                    List<VirtualFile> virtualFiles = StreamEx.of(files)
                            .map(fileSystem::findFileByIoFile)
                            .nonNull()
                            .toList();

                    VcsFileUtil.addFilesToVcsWithConfirmation(project, virtualFiles);
                });
            });
        });
    }

    private void invokeLater(Runnable runnable) {
        ApplicationManager.getApplication().invokeLater(runnable, project.getDisposed());
    }
}
