// Stand-in for IntelliJ's com.intellij.openapi.roots.ContentFolder (IDE platform, not in
// kotlin-compiler): only getFile and getUrl, which the callers use on source folders.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ContentFolder {
    @Nullable
    VirtualFile getFile();

    @NotNull
    String getUrl();
}
