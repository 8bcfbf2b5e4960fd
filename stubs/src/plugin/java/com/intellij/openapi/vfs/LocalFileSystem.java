// Stand-in for IntelliJ's com.intellij.openapi.vfs.LocalFileSystem, which kotlin-compiler 1.4.32 lacks:
// the host's local file system, reached through the core's VirtualFileManager ("file" protocol).
package com.intellij.openapi.vfs;

import java.io.File;
import java.util.Collection;

public class LocalFileSystem {

    private final VirtualFileSystem fileSystem;

    private LocalFileSystem(VirtualFileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public static LocalFileSystem getInstance() {
        return new LocalFileSystem(VirtualFileManager.getInstance().getFileSystem(StandardFileSystems.FILE_PROTOCOL));
    }

    public VirtualFile findFileByPath(String path) {
        return fileSystem.findFileByPath(path);
    }

    public VirtualFile refreshAndFindFileByPath(String path) {
        return fileSystem.refreshAndFindFileByPath(path);
    }

    public void refreshFiles(Iterable<? extends VirtualFile> files) {
        for (VirtualFile file : files) {
            if (file != null) {
                file.refresh(false, false);
            }
        }
    }

    public VirtualFile refreshAndFindFileByIoFile(File file) {
        return fileSystem.refreshAndFindFileByPath(file.getAbsolutePath().replace(File.separatorChar, '/'));
    }

    public void refresh(boolean asynchronous) {
        fileSystem.refresh(asynchronous);
    }

    public VirtualFile findFileByIoFile(File file) {
        return fileSystem.findFileByPath(file.getAbsolutePath().replace(File.separatorChar, '/'));
    }

    /**
     * async is ignored: each file is refreshed synchronously and onFinish runs on the calling
     * thread before the method returns, whereas IntelliJ with async true refreshes in the
     * background and calls onFinish later.
     */
    public void refreshIoFiles(Collection<? extends File> files, boolean async, boolean recursive, Runnable onFinish) {
        for (File file : files) {
            VirtualFile virtualFile = findFileByIoFile(file);
            if (virtualFile != null) {
                virtualFile.refresh(false, recursive);
            }
        }
        fileSystem.refresh(false);
        if (onFinish != null) {
            onFinish.run();
        }
    }
}
