// Stand-in for IntelliJ's com.intellij.openapi.vfs.newvfs.impl.VirtualDirectoryImpl (IDE platform's
// persistent VFS, not in kotlin-compiler): a directory of the IDE's local file system, which the
// callers test for before asking it for a refreshed child. The core's local files are not of this
// class, so there the callers take their other way.
package com.intellij.openapi.vfs.newvfs.impl;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VirtualDirectoryImpl extends VirtualFile {

    @Nullable
    public VirtualFile refreshAndFindChild(@NotNull String name) {
        refresh(false, false);
        return findChild(name);
    }
}
