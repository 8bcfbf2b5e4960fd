// Stand-in for IntelliJ's com.intellij.openapi.vfs.VfsUtil (IDE platform, not in kotlin-compiler):
// the callers use isAncestor and findRelativePath, which it inherits from the jar's VfsUtilCore,
// getRootFile, written from its caller: the topmost parent of a file, and createDirectoryIfMissing:
// the directory at a relative path under a parent, created folder by folder where missing,
// findRelativeFile: the file at a path of names under a base (".." the parent), and loadBytes: its content.
package com.intellij.openapi.vfs;

import java.io.IOException;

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
}
