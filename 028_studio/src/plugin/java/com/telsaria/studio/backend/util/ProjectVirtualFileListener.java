/*
 * Narrows virtual file events to the project's own files. Each of the four callbacks (create,
 * delete, content change, copy) asks isProjectFile about the event's file and only then calls its
 * prj hook, which by default does nothing. Events outside the base directory are dropped, as are
 * events arriving once the project is disposed or when it has no base directory. Callbacks not
 * overridden here keep the VirtualFileListener defaults and are not filtered.
 */
package com.telsaria.studio.backend.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VfsUtilCore;

import org.jetbrains.annotations.NotNull;

/**
 * A file listener that passes on only the events of files under the project's base directory;
 * subclasses override the prj* methods they need.
 */
public abstract class ProjectVirtualFileListener implements VirtualFileListener {

    protected final Project project;

    public ProjectVirtualFileListener(@NotNull Project project) {
        this.project = project;
    }

    @Override
    public void fileCreated(@NotNull VirtualFileEvent event) {
        if (isProjectFile(event.getFile())) {
            prjFileCreated(event);
        }
    }

    @Override
    public void fileDeleted(@NotNull VirtualFileEvent event) {
        if (isProjectFile(event.getFile())) {
            prjFileDeleted(event);
        }
    }

    @Override
    public void contentsChanged(@NotNull VirtualFileEvent event) {
        if (isProjectFile(event.getFile())) {
            prjContentsChanged(event);
        }
    }

    @Override
    public void fileCopied(@NotNull VirtualFileCopyEvent event) {
        // Only the event's file is tested, not the original it was copied from.
        if (isProjectFile(event.getFile())) {
            prjFileCopied(event);
        }
    }

    protected void prjFileCreated(VirtualFileEvent event) {
    }

    protected void prjFileDeleted(VirtualFileEvent event) {
    }

    protected void prjContentsChanged(VirtualFileEvent event) {
    }

    protected void prjFileCopied(VirtualFileCopyEvent event) {
    }

    protected boolean isProjectFile(VirtualFile file) {
        VirtualFile baseDir = project.getBaseDir();
        // Non-strict ancestry, so an event on the base directory itself counts as a project file.
        return !project.isDisposed() && baseDir != null && VfsUtilCore.isAncestor(baseDir, file, false);
    }
}
