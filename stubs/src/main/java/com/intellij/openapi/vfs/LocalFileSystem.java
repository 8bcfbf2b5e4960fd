// Stand-in for IntelliJ's com.intellij.openapi.vfs.LocalFileSystem, which kotlin-compiler 1.4.32 lacks:
// the host's local file system, reached through the core's VirtualFileManager ("file" protocol).
package com.intellij.openapi.vfs;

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

    public void refreshFiles(Iterable<? extends VirtualFile> files) {
        for (VirtualFile file : files) {
            if (file != null) {
                file.refresh(false, false);
            }
        }
    }
}
