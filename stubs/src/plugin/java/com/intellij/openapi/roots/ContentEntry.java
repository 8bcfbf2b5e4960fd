// Stand-in for IntelliJ's com.intellij.openapi.roots.ContentEntry (IDE platform, not in
// kotlin-compiler): only getSourceFolders, getUrl and getFile, which the callers use.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ContentEntry {
    @NotNull
    SourceFolder[] getSourceFolders();

    @NotNull
    String getUrl();

    @Nullable
    VirtualFile getFile();
}
