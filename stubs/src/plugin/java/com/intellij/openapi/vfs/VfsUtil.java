// Stand-in for IntelliJ's com.intellij.openapi.vfs.VfsUtil (IDE platform, not in kotlin-compiler):
// the callers use isAncestor and findRelativePath, which it inherits from the jar's VfsUtilCore,
// getRootFile, written from its caller: the topmost parent of a file, and createDirectoryIfMissing:
// the directory at a relative path under a parent, created folder by folder where missing,
// findRelativeFile: the file at a path of names under a base (".." the parent), and loadBytes: its content.
// findFile/findFileByIoFile look a local path up (again after a refresh when asked);
// createDirectoryIfMissing(path) makes a local folder on disk; markDirtyAndRefresh refreshes files;
// saveText writes a file's text, through java.io for local files (the core's local VFS is read-only).
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;

public class VfsUtil extends VfsUtilCore {
    @NotNull
    public static VirtualFile getRootFile(@NotNull VirtualFile file) {
        VirtualFile root = file;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root;
    }

    @NotNull
    public static VirtualFile createDirectoryIfMissing(@NotNull VirtualFile parent, @NotNull String relativePath)
            throws IOException {
        VirtualFile dir = parent;
        for (String name : relativePath.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            VirtualFile child = dir.findChild(name);
            dir = child != null ? child : dir.createChildDirectory(VfsUtil.class, name);
        }
        return dir;
    }

    public static VirtualFile findRelativeFile(VirtualFile base, String... path) {
        VirtualFile file = base;
        for (String name : path) {
            if (file == null) {
                return null;
            }
            if (name.isEmpty() || ".".equals(name)) {
                continue;
            }
            file = "..".equals(name) ? file.getParent() : file.findChild(name);
        }
        return file;
    }

    public static byte[] loadBytes(@NotNull VirtualFile file) throws IOException {
        return file.contentsToByteArray();
    }

    public static VirtualFile findFile(@NotNull Path file, boolean refreshIfNeeded) {
        return findFileByPath(file.toAbsolutePath().toString(), refreshIfNeeded);
    }

    public static VirtualFile findFileByIoFile(@NotNull File file, boolean refreshIfNeeded) {
        return findFileByPath(file.getAbsolutePath(), refreshIfNeeded);
    }

    private static VirtualFile findFileByPath(String path, boolean refreshIfNeeded) {
        String systemIndependentPath = path.replace(File.separatorChar, '/');
        LocalFileSystem fileSystem = LocalFileSystem.getInstance();
        VirtualFile found = fileSystem.findFileByPath(systemIndependentPath);
        if (found == null && refreshIfNeeded) {
            found = fileSystem.refreshAndFindFileByPath(systemIndependentPath);
        }
        return found;
    }

    public static VirtualFile createDirectoryIfMissing(@NotNull String directoryPath) throws IOException {
        File dir = new File(directoryPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return findFileByIoFile(dir, true);
    }

    public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren,
                                           @NotNull VirtualFile... files) {
        for (VirtualFile file : files) {
            if (file != null) {
                file.refresh(async, recursive);
            }
        }
    }

    public static void saveText(@NotNull VirtualFile file, @NotNull String text) throws IOException {
        byte[] bytes = text.getBytes(file.getCharset());
        if (StandardFileSystems.FILE_PROTOCOL.equals(file.getFileSystem().getProtocol())) {
            Files.write(Paths.get(file.getPath()), bytes);
            file.refresh(false, false);
        } else {
            file.setBinaryContent(bytes);
        }
    }
}
