// Stand-in for IntelliJ's com.intellij.openapi.roots.libraries.Library (IDE platform, not in
// kotlin-compiler): only the members the callers use: its name and its roots of a kind.
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Library {
    @Nullable
    String getName();

    @NotNull
    String[] getUrls(@NotNull OrderRootType rootType);

    @NotNull
    VirtualFile[] getFiles(@NotNull OrderRootType rootType);
}
