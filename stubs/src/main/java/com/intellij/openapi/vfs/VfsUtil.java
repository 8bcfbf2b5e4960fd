// Stand-in for IntelliJ's com.intellij.openapi.vfs.VfsUtil (IDE platform, not in kotlin-compiler):
// the callers use isAncestor and findRelativePath, which it inherits from the jar's VfsUtilCore,
// and getRootFile, written from its caller: the topmost parent of a file.
package com.intellij.openapi.vfs;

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
}
