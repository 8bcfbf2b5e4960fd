// Stand-in for IntelliJ's com.intellij.openapi.vfs.newvfs.NewVirtualFileSystem (not in kotlin-compiler): a file system that tells whether a file still exists.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.DeprecatedVirtualFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public abstract class NewVirtualFileSystem extends DeprecatedVirtualFileSystem {
    public abstract boolean exists(@NotNull VirtualFile file);
}
